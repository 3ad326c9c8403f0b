package app.remote2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import jobs.InitializableService;

/**
 * Runs the OS config fetch again when the network comes back.
 */
public class RemoteConfigManager extends InitializableService {
    private static RemoteConfigManager instance;
    private BroadcastReceiver receiver;
    private Context receiverContext;

    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        final Context appContext = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            private boolean lastConnected = false;

            @Override
            public void onReceive(Context ctx, Intent intent) {
                boolean connected = DeviceInfo.isNetworkAvailable(ctx);
                if (!lastConnected && connected) {
                    BackgroundExecutor.execute(() -> new ConfigUpdateTask(null, appContext).run2());
                }
                lastConnected = connected;
            }
        };
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverContext = appContext;
    }

    @Override
    public void onServiceDestory() {
        if (receiver != null && receiverContext != null) {
            LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
