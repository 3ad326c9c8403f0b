// Stand-in for the phone vendor's OS framework class com.transsion.app.NotificationManager.
// Posts go to the platform NotificationManager; listeners, filters and the ranking it is given
// are kept so that a test or the start can read them and fire the callbacks.
package com.transsion.app;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.RemoteException;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationManager {
    public interface EnqueueNotificationReceipt {
        void handleNotifyNotification(Notification notification) throws RemoteException;
    }

    public interface IEnqueueNotificationCallBack {
        void onNotifyNotification(StatusBarNotification sbn, NotificationChannel channel, int callingUid,
                                  EnqueueNotificationReceipt receipt, int sn);
    }

    public interface IRemoveNotificationCallBack {
        void onNotifyRemoved(StatusBarNotification sbn, NotificationStats stats, int hasFinishListener);
    }

    private static final NotificationManager INSTANCE = new NotificationManager();

    public final List<IEnqueueNotificationCallBack> enqueueListeners = new ArrayList<>();
    public final List<IRemoveNotificationCallBack> removeListeners = new ArrayList<>();
    public String[] listenerFilter;
    public Map<String, Integer> ranking;

    public static NotificationManager instance() {
        return INSTANCE;
    }

    private static android.app.NotificationManager platform() {
        return ActivityThread.currentApplication().getSystemService(android.app.NotificationManager.class);
    }

    public void enqueueNotification(String pkg, String opPkg, int uid, int pid, String tag, int id,
                                    Notification notification, int userId) throws RemoteException {
        platform().notify(tag, id, notification);
    }

    public void cancelNotification(String pkg, String opPkg, int uid, int pid, String tag, int id, int userId)
            throws RemoteException {
        platform().cancel(tag, id);
    }

    public synchronized void registerEnqueueNotificationListener(IEnqueueNotificationCallBack callback,
                                                                 int flags, int a, int b, boolean enable) {
        enqueueListeners.add(callback);
    }

    public synchronized void unregisterEnqueueNotificationListener(IEnqueueNotificationCallBack callback) {
        enqueueListeners.remove(callback);
    }

    public synchronized void registerRemoveNotificationListener(IRemoveNotificationCallBack callback) {
        removeListeners.add(callback);
    }

    public synchronized void unregisterRemoveNotificationListener(IRemoveNotificationCallBack callback) {
        removeListeners.remove(callback);
    }

    public synchronized boolean setVisibleToListenerFilter(String[] pkgs, int sn, boolean visible) {
        listenerFilter = pkgs;
        return true;
    }

    public synchronized void setNotificationRanking(Map<String, Integer> ranking) {
        this.ranking = ranking;
    }
}
