package app.guard;

import android.content.Context;
import android.util.Log;

import app.device.info.DeviceInfo;
import jobs.PeriodicSubJob;
import jobs.SubJob;
import jobs.SubJobListener;
import net.garrobex.NetworkClient;

/**
 * Fetches the hola commands (CommandRequest) once per period; doJob fetches at once.
 */
public class HolaUpdateJob extends PeriodicSubJob {
    private final String source;

    public HolaUpdateJob(SubJobListener listener, Context context, long interval) {
        this(listener, context, interval, null);
    }

    public HolaUpdateJob(SubJobListener listener, Context context, long interval, String source) {
        super(listener, context, interval, "hola_update");
        this.source = source;
    }

    /**
     * The period between two fetches: 24 hours.
     */
    public static long getCloudInterval(Context context) {
        return 24 * 3600 * 1000L;
    }

    @Override
    public void doJob() {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Log.i(SubJob.TAG, "HolaConfigRequest network error");
            finish(false);
            return;
        }
        boolean success = new NetworkClient().sendRequest(new CommandRequest(context, source));
        Log.i(SubJob.TAG, "HolaConfigRequest success = " + success);
        finish(success);
    }
}
