package app.remote2;

import android.content.Context;
import android.util.Log;

import app.config.OsConfigRequest;
import app.device.info.DeviceInfo;
import app.store.FileStore;
import jobs.PeriodicSubJob;
import jobs.SubJob;
import jobs.SubJobListener;
import net.garrobex.NetworkClient;

/**
 * Fetches the OS remote config (OsConfigRequest) into FileStore "OSFeature", once a day.
 */
public class ConfigUpdateTask extends PeriodicSubJob {
    private final String source;

    public ConfigUpdateTask(SubJobListener listener, Context context) {
        this(listener, context, null);
    }

    public ConfigUpdateTask(SubJobListener listener, Context context, String source) {
        super(listener, context, 24 * 3600 * 1000, "config");
        this.source = source;
    }

    @Override
    public void doJob() {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Log.i(SubJob.TAG, "OsConfigRequest network error");
            finish(false);
            return;
        }
        // Runs on the caller's thread: every caller starts it off the main thread.
        boolean success = new NetworkClient().sendRequest(
                new OsConfigRequest(context, new FileStore(context, "OSFeature"), source));
        Log.i(SubJob.TAG, "OsConfigRequest success = " + success);
        finish(success);
    }
}
