package app.keepalive2;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.IProcessObserver;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.obdaza.UniversalBroadcastReceiver;
import com.obdaza.remote.RemoteManager;

import java.util.ArrayList;
import java.util.List;

import app.background.BackgroundWhitelist;
import app.melterex.PovaManager;
import control.BackgroundController;
import control.CommandListener;
import control.KeepAliveListener;
import jobs.InitializableService;

/**
 * The app service's controller: tells its command listeners of foreground app changes, its
 * keep-alive listeners of the wake-up alarm, and force-stops packages on request.
 */
public class TpmsService extends InitializableService implements BackgroundController {
    private static TpmsService instance;
    private Context context;
    private final List<CommandListener> commandListeners = new ArrayList<>();
    private final List<KeepAliveListener> keepAliveListeners = new ArrayList<>();
    private int foregroundUid = -1;

    private final IProcessObserver processObserver = new IProcessObserver.Stub() {
        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foreground) {
            if (foreground && uid != foregroundUid) {
                onForegroundChanged(uid, foregroundUid);
            }
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        }

        @Override
        public void onProcessDied(int pid, int uid) {
        }
    };

    public static TpmsService getInstance() {
        if (instance == null) {
            instance = new TpmsService();
        }
        return instance;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        this.context = context;
        try {
            ActivityManagerNative.getDefault().registerProcessObserver(processObserver);
        } catch (Exception e) {
            Log.e("TPMS", "registerProcessObserver e = " + e);
        }
    }

    @Override
    public void onServiceDestory() {
        try {
            ActivityManagerNative.getDefault().unregisterProcessObserver(processObserver);
        } catch (Exception e) {
            Log.e("TPMS", "unregisterProcessObserver e = " + e);
        }
    }

    void onForegroundChanged(int fgUid, int bgUid) {
        foregroundUid = fgUid;
        List<CommandListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(commandListeners);
        }
        for (CommandListener listener : listeners) {
            listener.onUidChanged(fgUid, bgUid);
        }
        String[] packages = context.getPackageManager().getPackagesForUid(fgUid);
        if (packages != null && packages.length > 0) {
            PovaManager.getInstance().onForegroundAppChanged(packages[0]);
        }
    }

    /**
     * The keep-alive tick (TpmsAlarmHelper hands on the wake-up alarm): to its listeners and the remote module.
     */
    public void onAliveTrigger(int type, int interval) {
        List<KeepAliveListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(keepAliveListeners);
        }
        for (KeepAliveListener listener : listeners) {
            listener.onAliveTrigger(type, interval);
        }
        RemoteManager.getInstance().onKeepAliveTrigger(type, interval);
    }

    private PendingIntent alarmIntent(int interval) {
        // No action and an "interval" extra: UniversalBroadcastReceiver relays it as a wake-up.
        Intent intent = new Intent(context, UniversalBroadcastReceiver.class).putExtra("interval", interval);
        return PendingIntent.getBroadcast(context, interval, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Starts a repeating wake-up alarm every interval seconds.
     */
    @Override
    public void keepAlive(int interval) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000L,
                interval * 1000L, alarmIntent(interval));
    }

    @Override
    public void releaseKeepAlive(int interval) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(interval));
    }

    /**
     * Force-stops the package.
     */
    @Override
    public void sendCommand(String pkg) {
        try {
            ActivityManagerNative.getDefault().forceStopPackage(pkg, 0);
        } catch (RemoteException e) {
            Log.e("TPMS", "forceStopPackage e = " + e);
        }
    }

    @Override
    public void whitelistPackage(String pkg) {
        BackgroundWhitelist.getInstance().whitelistPackage(pkg);
    }

    /**
     * value is pkg's event "specific_app_launch:a|b"; each app after the ':' that pkg may launch may then run in the background.
     */
    public void updateWhitelist(String pkg, String value) {
        if (value == null) return;
        for (String target : value.substring(value.indexOf(':') + 1).split("\\|")) {
            if (!target.trim().isEmpty()) {
                whitelistPackage(target.trim());
            }
        }
    }

    @Override
    public String queryState(int groupTag) {
        return "";
    }

    @Override
    public synchronized void addKeepAliveListener(KeepAliveListener listener) {
        keepAliveListeners.add(listener);
    }

    @Override
    public synchronized void removeKeepAliveListener(KeepAliveListener listener) {
        keepAliveListeners.remove(listener);
    }

    @Override
    public synchronized void addCommandListener(CommandListener listener) {
        commandListeners.add(listener);
    }

    @Override
    public synchronized void removeCommandListener(CommandListener listener) {
        commandListeners.remove(listener);
    }
}
