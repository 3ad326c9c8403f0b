/*
 * Turns a remote JSON config into stored feature switches and, when any switch flips, marks the
 * process for a restart the next time the screen goes off. onServiceCreate stores the context,
 * registers the screen-off receiver, subscribes to pushed updates and also fetches the current
 * value on a background thread; both routes end in processContent and then applyFeatureConfig.
 * That method writes the switches and a "reboot" flag into the "polymeric_config_pref"
 * preferences, which the screen-off receiver later reads and clears. onServiceCreate must run
 * before any update arrives, because the other methods use the context it stores.
 */
package app.tpms.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import app.offer.OfferPrefs;
import jobs.BuildInfo;
import jobs.Obdaza;
import jobs.InitializableService;

public class ConfigUpdateService extends InitializableService {
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ConfigUpdateService instance;

    private Context context;
    // Kills the process after the screen turns off if a config change requested a restart
    private BroadcastReceiver screenOffReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the service context captured in onServiceCreate, not the receiver's own
            // parameter.
            PowerManager powerManager = (PowerManager)ConfigUpdateService.this.context.getSystemService(Context.POWER_SERVICE);
            final SharedPreferences prefs = ConfigUpdateService.this.context.getSharedPreferences(
                    "polymeric_config_pref", ConfigUpdateService.this.context.MODE_PRIVATE);

            boolean reboot = prefs.getBoolean("reboot", false);
            if (reboot) {
                if (Obdaza.DEBUG) {
                    Log.d("TPMS", "mScreenOffReceiver reboot: " + reboot);
                }
                // Waits 3000 ms and then checks interactivity again, so a screen that comes back
                // on within that window skips the restart while the flag stays set for the next
                // screen-off; Handler() binds to the looper of the calling thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!powerManager.isInteractive()) {
                            // The flag is cleared with a synchronous commit before the process
                            // dies, so the restarted process does not restart again at the next
                            // screen-off.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("reboot", false);
                            editor.commit();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }
                },3000);
            }
        }
    };

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ConfigUpdateService getInstance() {
        if (instance == null) {
            synchronized(ConfigUpdateService.class) {
                if (instance == null) {
                    instance = new ConfigUpdateService();
                }
            }
        }
        return instance;
    }

    /**
     * The key is ignored; only the pushed value is parsed.
     */
    private void onRemoteConfig(String key, String value) {
        processContent(value);
    }

    private void processContent(String contentValue) {
        if (Obdaza.DEBUG) {
            Log.d("TPMS", "getContentValue contentValue = " + contentValue);
        }
        // Null or empty content is dropped without touching any stored preference.
        if (!TextUtils.isEmpty(contentValue)) {
            applyFeatureConfig(contentValue);
        }
    }

    // Compares the remote feature switches with the stored ones and marks a restart when any changed
    private void applyFeatureConfig(String contentValue) {
        // A bit value of -1 means the remote config left that switch out; the matching Update flag
        // records which switches were present, so absent ones are never compared with the stored
        // values.
        boolean twRemote = true;
        boolean twibidaUpdate = false;
        int twibidaBit = -1;
        boolean clientSmartSMSRemote = false;
        int clientSmartSMSBit = -1;
        boolean clientSmartFinancialAppRemote = false;
        boolean clientSmartSMSUpdate = false;
        boolean clientSmartFinancialAppUpdate = false;
        boolean localClientSmartSMS = false;
        boolean localClientSmartFinancialApp = false;
        int clientSmartFinancialAppBit = -1;
        boolean localTwibida = true;
        boolean psofferOpen = false;
        int psofferBit = -1;
        boolean localMqttEnable = true;
        boolean remoteMqttEnable = true;
        boolean needReboot = false;
        try {
            JSONObject jo = new JSONObject(contentValue);
            // Content without a "feature_config" object changes nothing.
            if (!jo.has("feature_config")) {
                Log.d("TPMS", "config update parse error");
                return;
            }
            JSONObject object = jo.getJSONObject("feature_config");
            twibidaBit = object.optInt("twibida", -1);

            clientSmartSMSBit = object.optInt("CSS", -1);
            clientSmartFinancialAppBit = object.optInt("CSFA", -1);
            psofferBit = object.optInt("psoffer", -1);
            // A missing mqttEnable counts as enabled, so unlike the other switches it is always
            // compared; any value other than 1, such as 0 or 2, means disabled.
            remoteMqttEnable = object.optInt("mqttEnable", 1) == 1;
            if (Obdaza.DEBUG) {
                Log.d("TPMS", "clientSmartSMSValue: " + clientSmartSMSBit);
            }
            if (twibidaBit != -1){
                twRemote = (twibidaBit == 1);
                twibidaUpdate = true;
            }
            if (clientSmartSMSBit != -1) {
                clientSmartSMSRemote = (clientSmartSMSBit == 1);
                if (Obdaza.DEBUG) {
                    Log.d("TPMS", "value: true  " + clientSmartSMSRemote);
                }
                clientSmartSMSUpdate = true;
            }

            if (clientSmartFinancialAppBit != -1){
                clientSmartFinancialAppRemote = (clientSmartFinancialAppBit == 1);
                clientSmartFinancialAppUpdate = true;
            }
            // Applied on every call with no change check; a missing or non-1 psoffer value turns
            // the offer off.
            psofferOpen = (psofferBit == 1);
            OfferPrefs.setOpenEnabled(context, psofferOpen);

            SharedPreferences prefs = context.getSharedPreferences(
                    "polymeric_config_pref", context.MODE_PRIVATE);
            // The stored defaults match the remote defaults, so on a fresh install twibida=1 or
            // CSS=0 in the config counts as no change, while CSS=1 counts as a change.
            localTwibida = prefs.getBoolean("twibida", true);
            localClientSmartSMS = prefs.getBoolean("clientSmartSMS", false);
            localClientSmartFinancialApp = prefs.getBoolean("clientSmartFinancialApp", false);

            localMqttEnable = prefs.getBoolean("mqttEnable", true);
            if (Obdaza.DEBUG) {
                Log.d("TPMS", "clientSmartSMSLocal: " + localClientSmartSMS);
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Example: stored twibida true and remote twibida 0 give twRemote false, so the new
            // value and its update marker are written and a restart is requested.
            if (twibidaUpdate && localTwibida != twRemote) {
                editor.putBoolean("twibidaCfgUpdate", true);
                editor.putBoolean("twibida", twRemote);
                needReboot = true;
            }
            if (clientSmartSMSUpdate && localClientSmartSMS != clientSmartSMSRemote) {
                if (Obdaza.DEBUG) {
                    Log.d("TPMS", "data update!");
                }
                editor.putBoolean("clientSmartSMSCfgUpdate", true);
                editor.putBoolean("clientSmartSMS", clientSmartSMSRemote);
                needReboot = true;
            }
            if (clientSmartFinancialAppUpdate && localClientSmartFinancialApp != clientSmartFinancialAppRemote) {
                editor.putBoolean("cilentSmartFinancialAppUpdate", true);
                editor.putBoolean("clientSmartFinancialApp", clientSmartFinancialAppRemote);
                needReboot = true;
            }
            // Besides the prefs write, the MQTT switch is mirrored into a global setting and
            // reported to analytics.
            if (localMqttEnable != remoteMqttEnable) {
                Settings.Global.putInt(context.getContentResolver(), "tpms_mqtt_enable", remoteMqttEnable ? 1 : 0);
                editor.putBoolean("mqttEnable", remoteMqttEnable);
                AthenaDelegator.getInstance(context).trackPolymericConfig(BuildInfo.VersionTags.versionPrefix
                        , "mqttEnable", (remoteMqttEnable ? 1 : 0), "2.13");
                needReboot = true;
            }
            // The editor is committed only when something changed, so an unchanged config leaves
            // these prefs as they were.
            if (needReboot) {
                editor.putBoolean("reboot", true);
                editor.commit();
            }
        } catch (JSONException e) {
            // A JSONException can only come from parsing the top-level object or reading
            // feature_config, both before any preference is written.
            Log.w("TPMS", "parse json exception: " + e);
        }
        // needReboot is still false after a parse failure, so these lines only log a committed
        // change.
        if (needReboot) {
            Log.d("TPMS", "forceStopPackage twRemote: " + twRemote + ", clientSmartSMSRemote: " + clientSmartSMSRemote + ", clientSmartFinancialAppRemote: " + clientSmartFinancialAppRemote);
            Log.d("TPMS", "twLocal: " + localTwibida + ", clientSmartSMSLocal:" + localClientSmartSMS + ", clientSmartFinancialAppLocal: " + localClientSmartFinancialApp + ", mqttEnableNew: " + remoteMqttEnable);
        }
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        this.context = context;

        // Screen-off is the moment at which a pending restart is carried out.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        LocalBroadcastManager.getInstance(context).registerReceiver(screenOffReceiver, intentFilter);

        RemoteConfigGetter.registerListener("os_tpms_polymeric_config", (key, value) -> {
            onRemoteConfig(key, value);
        });
        // The current value is read off the calling thread at startup, so an already published
        // config is applied without waiting for a push.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String json = RemoteConfigGetter.getConfig(ConfigUpdateService.this.context, "os_tpms_polymeric_config");
                processContent(json);
            }
        });
    }

    @Override
    public void onServiceDestory() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(screenOffReceiver);
    }
}
