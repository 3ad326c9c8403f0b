package app.guard;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.app.ActivityManager;
import com.transsion.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import app.device.info.DeviceInfo;

/**
 * JSON and preference helpers, the OS feature gates (system-property flags, "1" = supported) and
 * the vendor keyguard and notification-ranking calls.
 */
public class SystemUtils {
    public static boolean isSupportNotiList = "1".equals(DeviceInfo.getSystemProperty("ro.os_noti_list_support"));

    public static boolean isLockscreenPopSupported() {
        return "1".equals(DeviceInfo.getSystemProperty("ro.os_lockscreen_pop_support"));
    }

    public static boolean isLockscreenNotifySupported() {
        return "1".equals(DeviceInfo.getSystemProperty("ro.os_lockscreen_notify_support"));
    }

    public static boolean isNotifyCenterSupported() {
        return "1".equals(DeviceInfo.getSystemProperty("ro.os_notify_center_support"));
    }

    public static String getStringSafe(JSONObject obj, String key) {
        return obj == null ? "" : obj.optString(key, "");
    }

    public static int getIntSafe(JSONObject obj, String key) {
        return obj == null ? 0 : obj.optInt(key, 0);
    }

    public static JSONArray getJsonArraySafe(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONArray(key);
    }

    public static String getPrefString(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putPrefString(Context context, String prefName, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setKeyguardFilter(String[] pkgs, int sn, boolean visible) {
        try {
            ActivityManager.instance().setVisibleToKeyguardFilter(pkgs, sn, visible);
        } catch (android.os.RemoteException e) {
            android.util.Log.e("TPMS", "setKeyguardFilter e = " + e);
        }
    }

    public static void setNotificationRanking(Map<String, Integer> ranking) {
        NotificationManager.instance().setNotificationRanking(ranking);
    }
}
