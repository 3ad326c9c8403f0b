package app.remote2;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.AbstractStringConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the settings the cloud config "os_tpms_remote_settings" names ({"name": "value", ...})
 * to Settings.Global, at start and on each change.
 */
public class RemoteSettingsConfig extends AbstractStringConfig {

    public RemoteSettingsConfig(Context context) {
        super(context, "os_tpms_remote_settings");
    }

    @Override
    protected void load() {
        applyValue(configValue);
    }

    @Override
    protected void applyValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject settings = new JSONObject(value);
            for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                String name = it.next();
                Settings.Global.putString(context.getContentResolver(), name, settings.getString(name));
            }
        } catch (JSONException e) {
            Log.e("RemoteSettingsConfig", "applyValue: " + e.getMessage());
        }
    }
}
