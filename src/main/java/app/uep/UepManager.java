/*
 * Applies a cloud-controlled switch for the user experience program. onServiceCreate stores the
 * context and registers a listener for the os_transsion_uep config key. Each new value is parsed
 * as JSON with status and force_flag fields, and both must be "0" or "1". The value is applied
 * unless the user set the preference by hand during setup and the flag is not forced. Applying
 * means writing the user_experience system setting and the persist.sys.user_experience property,
 * and reporting the change to AthenaDelegator. Both steps are posted to the background handler in
 * an order that depends on whether the switch is being enabled or disabled.
 */
package app.uep;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import java.util.HashMap;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import jobs.InitializableService;

import org.json.JSONException;
import org.json.JSONObject;

public class UepManager extends InitializableService {
    private static final String TAG = "d";

    /**
     * Null until onServiceCreate runs, and every method that reads settings or reports a change
     * depends on it.
     */
    private Context context;
    private static final Object LOCK = new Object();
    private static volatile UepManager instance;

    private boolean isValidFlags(String status, String forceFlag) {
        // Missing keys arrive as empty strings from optString, so they fail this check too.
        boolean statusValid = "1".equals(status) || "0".equals(status);
        boolean flagValid = "1".equals(forceFlag) || "0".equals(forceFlag);
        return statusValid && flagValid;
    }

    public static UepManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new UepManager();
                }
            }
        }
        return instance;
    }

    private boolean isUserEdited() {
        // The global setting defaults to 0, so an absent value counts as not edited.
        return Settings.Global.getInt(
            context.getContentResolver(),
            "suw_terms_manual_experience",
            0
        ) == 1;
    }

    @Override
    public void onServiceDestory() {
    }

    private void handleCloudConfig(String oldValue, String newValue) {
        // Only the new value is used, and the old one is ignored.
        processContent(newValue);
    }

    private void trackUserExperience(String status, String forceFlag) {
        Log.i(TAG, "UEP realExecuteTask: start track status = " + status + ", forceFlag = " + forceFlag);
        AthenaDelegator.getInstance(context).trackUserExperienceChanged(status, forceFlag);
    }

    private void applyUserExperienceValue(int uepSettingsValue, String uepPropertiesValue) {
        Log.i(TAG, "UEP realExecuteTask: start execute, uepSettingsValue = " +
            uepSettingsValue + ", uepPropertiesValue " + uepPropertiesValue);
        try {
            // Each write is tried on its own, so a failure to write the setting still lets the
            // property be set.
            Settings.System.putInt(
                context.getContentResolver(),
                "user_experience",
                uepSettingsValue
            );
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "UEP realExecuteTask: IllegalArgumentException = " + e.getMessage());
        }

        try {
            SystemProperties.set("persist.sys.user_experience", uepPropertiesValue);
        } catch (RuntimeException e) {
            Log.w(TAG, "UEP realExecuteTask: exception = " + e.getMessage());
        }
    }

    /**
     * Returns null only for unparsable JSON; absent fields come back as empty strings.
     */
    private HashMap<String, String> parseCloudContent(String jsonContent) {
        try {
            JSONObject json = new JSONObject(jsonContent);
            String status = json.optString("status");
            String forceFlag = json.optString("force_flag");

            HashMap<String, String> config = new HashMap<>();
            config.put("status", status);
            config.put("force_flag", forceFlag);
            return config;
        } catch (JSONException e) {
            Log.w(TAG, "UEP Cloud parseContentValue: e = " + e.getMessage());
        }
        return null;
    }

    private void scheduleTasks(long trackDelay, long applyDelay, int settingsValue,
            String propertiesValue, String status, String forceFlag) {
        // Both tasks go to the same background handler with separate delays, so their relative
        // order comes only from those delays.
        BackgroundExecutor.getHandler().postDelayed(
            () -> trackUserExperience(status, forceFlag),
            trackDelay
        );

        BackgroundExecutor.getHandler().postDelayed(
            () -> applyUserExperienceValue(settingsValue, propertiesValue),
            applyDelay
        );
    }

    private void setUserExperienceEnable(HashMap<String, String> remoteConfig) {
        String statusValue = remoteConfig.get("status");
        String forceFlag = remoteConfig.get("force_flag");

        if (!isValidFlags(statusValue, forceFlag)) {
            Log.d(TAG, "UEP setUserExperienceEnable: remote values is invalid !!!");
            return;
        }

        boolean userEdited = isUserEdited();
        boolean isForceFlag = "1".equals(forceFlag);

        Log.d(TAG, "UEP statusValue = " + statusValue +
            ", forceFlag = " + forceFlag +
            ", userEdited = " + userEdited +
            ", isForceFlag = " + isForceFlag);

        // A forced value overrides a manual user choice, while an unforced one applies only if the
        // user has not edited the setting. For example, status "0", force "1" and a user edit
        // still disable, writing settings 0 and property "false".
        if (!userEdited || isForceFlag) {
            // Status "0" maps to settings 0 and property "false", and "1" maps to 1 and "true".
            boolean disable = "0".equals(statusValue);
            String propertyValue = disable ? "false" : "true";
            int settingsValue = disable ? 0 : 1;

            // When disabling, track right away and apply later; when enabling, apply right away and track later.
            long trackDelay = disable
                ? 0L
                : 20_000L;

            long applyDelay = disable
                ? 20_000L
                : 0L;

            scheduleTasks(trackDelay, applyDelay, settingsValue, propertyValue, statusValue, forceFlag);
        }
    }

    private void processContent(String content) {
        // Null or empty content is ignored.
        if (TextUtils.isEmpty(content)) return;

        HashMap<String, String> config = parseCloudContent(content);
        if (config != null) {
            setUserExperienceEnable(config);
        }
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        this.context = context;

        // The listener is registered after the context is stored, so callbacks can use it.
        RemoteConfigGetter.registerListener("os_transsion_uep",
            (oldValue, newValue) -> handleCloudConfig(oldValue, newValue));
    }
}
