package app.guard;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * Notification settings of other packages, set through the system notification service.
 */
public class NotificationHelper {

    private static INotificationManager service() {
        return INotificationManager.Stub.asInterface(ServiceManager.getService("notification"));
    }

    public static void setNotificationsEnabled(String pkg, int uid, boolean enabled) throws RemoteException {
        service().setNotificationsEnabledForPackage(pkg, uid, enabled);
    }

    public static void setNotificationsEnabledWithChannel(String pkg, int uid, boolean enabled) throws RemoteException {
        service().setNotificationsEnabledWithImportanceLockForPackage(pkg, uid, enabled);
    }

    public static void setShowBadge(String pkg, int uid, boolean showBadge) throws RemoteException {
        service().setShowBadge(pkg, uid, showBadge);
    }

    /**
     * Blocks a channel (importance none) or opens it again (default importance).
     */
    public static void toggleChannelBlocked(String pkg, int uid, String channelId, boolean open) throws RemoteException {
        INotificationManager service = service();
        NotificationChannel channel = service.getNotificationChannelForPackage(pkg, uid, channelId, null, false);
        channel.setImportance(open ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_NONE);
        service.updateNotificationChannelForPackage(pkg, uid, channel);
    }
}
