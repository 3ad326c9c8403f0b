/*
 * Carries out push commands using the Context given at construction. The two methods ending in Now
 * start remote fetch jobs on BackgroundExecutor, tagged "pa", while the two apply methods process
 * a pushed payload on the caller's thread, tagged "pu".
 */
package push.receiver;

import android.content.Context;
import android.util.Log;

import app.store.FileStore;

import app.guard.AppService;

import app.device.info.BackgroundExecutor;

import app.config.OsConfigRequest;

import app.remote2.ConfigUpdateTask;

public class PushCommandHandler {
    private Context context;

    public PushCommandHandler(Context context) {
        this.context = context;
    }

    public void pushHolaConfigNow() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TPMS", "push for immediately HolaConfig -----------");
                AppService.getInstance().createDataSourceNamed(context, "pa").doJob();
            }
        });

    }

    public void pushRemoteConfigNow() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TPMS", "push for immediately RemoteConfig -----------");
                // The first constructor argument is null here.
                ConfigUpdateTask task = new ConfigUpdateTask(null, context, "pa");
                task.doJob();
            }
        });


    }

    public void applyHolaConfig(String data) {
        AppService.getInstance().reportEvent(context, data, "pu");

    }

    public void applyOsConfig(String data) {

        // Parses the pushed payload directly instead of fetching it, using a fresh OsConfigRequest
        // backed by the "OSFeature" FileStore; onSuccess runs only when parseResult accepts the
        // data.
        OsConfigRequest configHelper = new OsConfigRequest(context, new FileStore(this.context, "OSFeature"), "pu");
        if (configHelper.parseResult(data)) {
            configHelper.onSuccess();
        }
    }

}
