/*
 * Publishes a comma-separated whitelist to the secure setting "os_whitelist_provider". The list
 * comes from the configured value for "os_thunderback_notification_whitelist" when that is set,
 * and from bundled string arrays otherwise. Both load and applyValue rebuild and write the setting
 * the same way, reading configValue rather than the value passed to applyValue.
 */
package app.whitelist;

import android.app.ActivityTaskManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import com.obdaza.cloudControl.AbstractStringConfig;

public class ThunderbackWhitelist extends AbstractStringConfig {

    public ThunderbackWhitelist(Context context) {
        super(context, "os_thunderback_notification_whitelist");
    }

    private String queryMultiWindowVersion() {
        String version = "V4.0";

        try {
            // The method is reached by reflection. If any of the four caught exceptions occurs,
            // the default "V4.0" is returned, so the second array is then included.
            version = (String)Class.forName("android.app.IActivityTaskManager").getMethod("getMultiWindowVersion").invoke(ActivityTaskManager.getService());
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
            Log.e("TPMS", "getMultiWindowVersion e = " + e.getMessage());
        }

        return version;
    }

    // Uses the configured value if present; otherwise builds the list from the string-array
    // resources, appending the second array only for multi-window version V4.0.
    private void updateWhitelistProvider() {
        String whitelist;
        if (!TextUtils.isEmpty(this.configValue)) {
            String configured = this.configValue;
            whitelist = configured;
        } else {
            List<String> primaryList = Arrays.asList(this.context.getResources().getStringArray(2130771968));
            String primaryText = primaryList.toString();
            List<String> secondaryList = Arrays.asList(this.context.getResources().getStringArray(2130771969));
            String secondaryText = secondaryList.toString();
            // List.toString gives "[a, b]". Dropping the brackets and all spaces yields "a,b",
            // which also removes any spaces inside items. An empty array gives an empty string.
            String primary = primaryText.substring(1, primaryText.length() - 1).replace(" ", "");
            String secondary = secondaryText.substring(1, secondaryText.length() - 1).replace(" ", "");
            String version = this.queryMultiWindowVersion();
            boolean isV3 = "V3.0".equals(version);
            String result = primary;
            if (!isV3) {
                result = primary;
                // A version other than "V3.0" or "V4.0" also keeps only the primary list.
                if ("V4.0".equals(version)) {
                    StringBuilder builder = new StringBuilder();
                    result = builder.append(primary).append(",").append(secondary).toString();
                }
            }

            whitelist = result;
        }

        ContentResolver resolver = this.context.getContentResolver();
        // The setting is written on every call, even when its value has not changed.
        Settings.Secure.putString(resolver, "os_whitelist_provider", whitelist);
    }

    @Override
    protected void applyValue(String value) {
        this.updateWhitelistProvider();
    }

    @Override
    protected void load() {
        this.updateWhitelistProvider();
    }
}
