/*
 * Starts the lock-screen pop feature when a context is attached: on a supported sdkVersion it
 * registers the remote-config observer, queues a first-run or repeat pop data sync on a background
 * thread, and writes two global settings.
 */
package app.garravex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import app.remote.RemoteContextListener;

import app.device.info.BackgroundExecutor;
import app.device.info.ComponentCompat;

/**
 * 锁屏弹窗
 */

public class GarraVexNotifyManager extends RemoteContextListener {
    private Context context;

    private static GarraVexNotifyManager sInstance;

    public static GarraVexNotifyManager getInstance() {
        // 单例模式
        if (sInstance == null) {
            sInstance = new GarraVexNotifyManager();
        }
        return sInstance;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;

        if (ComponentCompat.sdkVersion >= 302124) {
            Log.d("os_lock_pop_NotifyManager","onServiceCreate");
            GarraVexConfigManager.getInstance(this.context).registerDataObserver();

            // The sp_lock_screen_pop_init2 flag picks the sync type. 0 on the first run gives
            // syncPopData(5) and then sets the flag to 1, so every later attach gives
            // syncPopData(1). The flag is written only after the sync call returns.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPreferences = GarraVexNotifyManager.this.context.getSharedPreferences("sp_lock_screen", Context.MODE_PRIVATE);
                    int i = sharedPreferences.getInt("sp_lock_screen_pop_init2", 0);
                    Log.d("os_lock_pop_NotifyManager" ,"LockScreenPopManager onServiceCreate() init, --- isDefaultInit2 = " + i);
                    if (i == 0) {
                        GarraVexManager.getInstance(GarraVexNotifyManager.this.context).syncPopData(5);
                        sharedPreferences.edit().putInt("sp_lock_screen_pop_init2", 1).apply();
                    } else {
                        GarraVexManager.getInstance(GarraVexNotifyManager.this.context).syncPopData(1);
                    }
                }
            });
            // These writes happen on the attaching thread, so they can land before the queued sync
            // task runs.
            Settings.Global.putString(context.getContentResolver(), "tpms_lock_pop_white", "off");
            Settings.Global.putString(context.getContentResolver(), "os_lck_pop_sw", "disable");
        }else {
            Log.d("os_lock_pop_NotifyManager", "onServiceCreate: no support OS LOCK POP !!!");
        }

    }
}
