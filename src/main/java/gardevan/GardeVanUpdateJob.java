/*
 * Runs a periodic job under the tpms_id_update name with a 48-hour period. It fetches device
 * identifier settings with GardeVanRequest and stores them in the TPMS_ID file. run2 proceeds when
 * the base job is ready or the app version has changed since the last success. doJob checks the
 * network, then on a new thread resolves the settings host if needed before calling runUpdate.
 * runUpdate allows one run at a time across instances, tries the request up to three times,
 * reports through finish and records the version code on success.
 */
package gardevan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.store.FileStore;
import jobs.BuildInfo;
import jobs.Obdaza;
import jobs.PeriodicSubJob;
import jobs.SubJob;
import jobs.SubJobListener;
import net.garrobex.NetworkClient;
import net.domain.DomainUtils;

import java.util.Map;

import app.device.info.DeviceInfo;

public class GardeVanUpdateJob extends PeriodicSubJob {
    /**
     * Shared by all instances and guarded by the class lock. A second run while one is active
     * finishes with false at once.
     */
    private static boolean running;
    private String source;
    // true when the app version differs from the one recorded after the last successful update
    private final boolean versionChanged;

    public GardeVanUpdateJob(SubJobListener listener, Context context) {
        super(listener, context, 48 * 3600 * 1000, "tpms_id_update");
        final SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza",
                Context.MODE_PRIVATE);
        final int recordedCode = sp.getInt("app_version_code", 0);
        versionChanged = recordedCode != BuildInfo.getVersionCode();
    }

    private void runUpdate() {
        synchronized (GardeVanUpdateJob.class) {
            if (!running) {
                running = true;
            } else {
                Log.i(SubJob.TAG, "GardeVanRequest job running");
                finish(false);
                return;
            }
        }
        NetworkClient client = new NetworkClient();
        boolean success = false;
        // Up to three attempts, with a one-second wait after each failure. An interrupt during the
        // wait is logged and the loop goes on.
        for (int i = 3; i > 0; i--) {
            success = client.sendRequest(new GardeVanRequest(context, new FileStore(context, "TPMS_ID"), source));
            Log.i(SubJob.TAG, "GardeVanRequest success = " + success);
            if (success) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("TPMS", "doJobInner e = " + e.getMessage());
            }
        }
        finish(success);
        if (!success) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local_config_failed_action"));
        } else {
            if (versionChanged) {
                context.getSharedPreferences("shared_preference_of_obdaza",
                        Context.MODE_PRIVATE).edit().putInt("app_version_code",
                        BuildInfo.getVersionCode()).apply();
            }
        }
        synchronized (GardeVanUpdateJob.class) {
            running = false;
        }
    }

    @Override
    public void doJob() {
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Log.i(SubJob.TAG, "GardeVanRequest network error");
            finish(false);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // In test mode, or when the host is already resolved, the update runs at once.
                // Otherwise it waits for domain initialization and fails the job if that fails.
                if (!"test".equals(Obdaza.testApi) && !DomainUtils.isHostReady("settings.vendor.example")) {
                    DomainUtils.initDomains(context, new String[]{"settings.vendor.example"}, new DomainUtils.DomainCallback() {
                        @Override
                        public void onSuccess(Map<String, String> domains) {
                            runUpdate();
                        }

                        @Override
                        public void onFail() {
                            Log.e(SubJob.TAG, "onInitFail");
                            finish(false);
                        }
                    });
                } else {
                    runUpdate();
                }
            }
        }.start();
    }

    @Override
    public void finish(boolean success) {
        super.finish(success);
    }

    @Override
    public void run2() {
        if (isReady() || versionChanged) {
            doJob();
        } else {
            if (Obdaza.debug)
                Log.i(SubJob.TAG, getClass().getSimpleName() + " not ready!!!");
            finish(false);
        }
    }
}
