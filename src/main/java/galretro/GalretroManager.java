/*
 * Keeps a lazily created singleton that turns one fixed upgrade service component on or off from a
 * remote config switch. After attachContext stores the context, a registered listener pushes later
 * values while a background task reads the current value once. Both paths write the switch under
 * the instance lock and then apply it. The background read is dropped if a listener update already
 * arrived, so an older initial value cannot overwrite a newer one.
 */
package galretro;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import app.remote.RemoteContextListener;

import app.device.info.ComponentCompat;
import app.device.info.BackgroundExecutor;

public class GalretroManager extends RemoteContextListener {

    private Context context;
    /**
     * Last switch value received, applied by controlLetsService.
     */
    private String switchState = "0";
    /**
     * Set by any listener update; the initial background read checks it and then skips its own
     * write.
     */
    private boolean configChanged = false;

    private static GalretroManager instance;

    private static String CONFIG_KEY = "os_galretro_service_config";

    public static GalretroManager getInstance() {
        if (instance == null) {
            Log.i("TPMS","GalretroManager getInstance");
            instance = new GalretroManager();
        }
        return instance;
    }


/** {@inheritDoc} */
    @Override
    public void attachContext(Context context) {
        Log.i("TPMS","GalretroManager onServiceCreate");
        this.context = context;

        RemoteConfigGetter.registerListener(
                CONFIG_KEY,
                (key, value) -> GalretroManager.this.onConfigChanged(key, value));

        BackgroundExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String initial = RemoteConfigGetter.getConfig(GalretroManager.this.context, CONFIG_KEY);
                        // Uses the same lock as onConfigChanged, so the check and the write cannot
                        // interleave with a listener update.
                        synchronized (GalretroManager.this) {
                            if (!configChanged) {
                                switchState = initial;
                                controlLetsService();
                            }
                        }
                    }
                });
    }

    private synchronized void onConfigChanged(String key, String value) {
        configChanged = true;
        switchState = value;
        controlLetsService();
    }


    // Applies the remote switch: empty or "0" disables the upgrade service, "1" enables it.
    private void controlLetsService() {
        Log.i("TPMS","GalretroManager controlLetsService " + switchState);
        ComponentName componentName = new ComponentName(
                "com.transsion.galretro",
                "com.transsion.galretro.upgrade.UpgradeService");
        try {
            // Any value other than null, empty, "0" or "1" matches neither branch and leaves the
            // component state unchanged.
            if (switchState == null || TextUtils.isEmpty(switchState)
                    || "0".equals(switchState)) {
                Log.i("TPMS","GalretroManager controlLetsService: disable");
                ComponentCompat.setComponentEnabled(context, componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }

            if ("1".equals(switchState)) {
                Log.i("TPMS","GalretroManager controlLetsService: enable");
                ComponentCompat.setComponentEnabled(context, componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            }
        } catch (Exception e) {
            // Failures from changing the component state are only logged; the stored switch value
            // is kept.
            Log.i("TPMS","GalretroManager error :" + e.getMessage());
        }
    }

}
