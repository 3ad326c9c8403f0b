/*
 * Keeps two package lists fetched from a remote config service: an allowed list that getListType
 * checks, and a second list that this class fills and stores but does not read. The constructor
 * restores both lists from preferences, and uses three default packages for the second list when
 * none is stored. refresh then fetches each list again when its own timer is due, sends the last
 * known version, and hands the reply to the matching parser. Both parsers share the periods map,
 * convert hour counts to milliseconds, and write the reply back with an "npt" timestamp so that
 * the next refresh time survives restarts.
 */
package dcs.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.telemetry.TelemetryManager;
import com.transsion.dataservice.util.DCSUtils;
import crypto.HttpClient;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListConfig {
    /**
     * Created lazily on the first getInstance call; later calls return the same object and ignore
     * their Context argument.
     */
    private static AppListConfig instance;
    private final Context context;
    /**
     * Value of "ver" from the last parsed app-list reply, sent with each fetch; it stays 0 until a
     * reply carries a nonzero "ver".
     */
    private long version;
    /**
     * Refresh interval in milliseconds, taken from "pd"; a value of 0 makes the list due on every
     * refresh.
     */
    private long period;
    /**
     * Wall-clock milliseconds, stored in the reply as "npt"; 0 means no refresh time is set yet.
     */
    private long nextRefresh;
    private long secretVersion;
    private long secretPeriod;
    private long secretNextRefresh;
    private final List<String> allowedApps = new CopyOnWriteArrayList<>();
    /**
     * Per-key periods in milliseconds, filled by both parsers into this one map, so a key that
     * appears in both replies keeps whichever value was parsed last.
     */
    private final Map<String, Long> periods = new ConcurrentHashMap<>();
    private final List<String> secretApps = new CopyOnWriteArrayList<>();

    public static AppListConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppListConfig(context);
        }
        return instance;
    }

    private AppListConfig(Context context) {
        this.context = context;
        // Both stored replies are read from the telemetry preferences; if those are null, nothing
        // is loaded, the lists stay empty and all timers stay 0, so the first refresh fetches both
        // lists.
        SharedPreferences sharedpreferences = TelemetryManager.getInstance().getDcsPreferences();
        if (sharedpreferences != null) {
            String serverConfig = sharedpreferences.getString("dcs_app_list", "");
            if (!TextUtils.isEmpty(serverConfig)) {
                parseAppList(serverConfig, context);
            }

            String secret = sharedpreferences.getString("dcs_app_list2", "");
            // A missing or empty stored second list falls back to three fixed packages, with
            // secretVersion and secretPeriod left at 0.
            if (TextUtils.isEmpty(secret)) {
                this.secretApps.add("com.android.settings");
                this.secretApps.add("com.android.systemui");
                this.secretApps.add("com.transsion.calculator");
            } else {
                parseSecretList(secret, context);
            }
        }
    }

    /**
     * The list is due when no refresh time or period is known yet, or when the current time is at
     * least one period away from nextRefresh in either direction.
     */
    private boolean isAppListDue() {
        return nextRefresh == 0 || period == 0 || Math.abs(System.currentTimeMillis() - nextRefresh) >= period;
    }

    private boolean isSecretDue() {
        return secretNextRefresh == 0 || secretPeriod == 0 || Math.abs(System.currentTimeMillis() - secretNextRefresh) >= secretPeriod;
    }

    /**
     * Parses an app-list reply and does nothing for empty input; a parse or storage error is
     * logged, and fields already updated before the error keep their new values.
     */
    private void parseAppList(String serverConfig, Context context) {
        try {
            DCSUtils.logger.debug("serverConfig = " + serverConfig);
            if (TextUtils.isEmpty(serverConfig)) {
                return;
            }
            // A reply of exactly "{}" replaces nothing: it only moves nextRefresh to now plus the
            // current period and rewrites the stored reply with that "npt".
            if ("{}".equals(serverConfig)) {
                SharedPreferences pre = TelemetryManager.getInstance().getDcsPreferences();
                if (pre != null) {
                    String localConfig = pre.getString("dcs_app_list", "");
                    if (!TextUtils.isEmpty(localConfig)) {
                        nextRefresh = System.currentTimeMillis() + period;
                        JSONObject localObject = new JSONObject(localConfig);
                        localObject.put("npt", nextRefresh);
                        pre.edit().putString("dcs_app_list", localObject.toString()).apply();
                    }
                }
                return;
            }

            JSONObject rootObject = new JSONObject(serverConfig);
            if (rootObject.has("data")) {
                // The list is cleared only when "data" is present, so a reply without it keeps the
                // old entries.
                allowedApps.clear();
                //解析数据列表
                JSONArray jsonArray = rootObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    allowedApps.add(jsonArray.getString(i));
                }
            }

            if (rootObject.has("period")) {
                //这里存储的是采集周期,单位是小时，先转换为毫秒
                JSONObject jsonObject = rootObject.getJSONObject("period");
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // For example, a value of 6 becomes 6 × 3,600,000 = 21,600,000 ms; a missing
                    // or non-numeric value becomes 0.
                    periods.put(key, jsonObject.optInt(key) * 60L * 60 * 1000);
                }
            }

            this.version = rootObject.optLong("ver");
            // A "pd" of 24 gives 24 × 3,600,000 = 86,400,000 ms; a missing "pd" gives 0.
            this.period = rootObject.optInt("pd") * 60L * 60 * 1000;
            // A reply that already has "npt", such as one saved below, keeps its time; otherwise
            // the time is set to now plus period, and the reply is saved with it, replacing the
            // stored list.
            if (rootObject.has("npt")) {
                this.nextRefresh = rootObject.optLong("npt");
            } else {
                nextRefresh = System.currentTimeMillis() + period;
                rootObject.put("npt", nextRefresh);
                SharedPreferences pre = TelemetryManager.getInstance().getDcsPreferences();
                if (pre != null) {
                    pre.edit().putString("dcs_app_list", rootObject.toString()).apply();
                }
            }
        } catch (Exception e) {
            DCSUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Mirrors parseAppList for the second list and its timer fields, but reads and writes the
     * preferences file opened from the given context, so a null context skips both storing steps.
     */
    private void parseSecretList(String serverConfig, Context context) {
        try {
            DCSUtils.logger.debug("serverConfig = " + serverConfig);
            if (TextUtils.isEmpty(serverConfig)) {
                return;
            }
            if ("{}".equals(serverConfig)) {
                if (context == null) {
                    return;
                }
                SharedPreferences pre = context.getSharedPreferences("shared_preference_of_dcs", Context.MODE_PRIVATE);
                String localConfig = pre.getString("dcs_app_list2", "");
                if (!TextUtils.isEmpty(localConfig)) {
                    secretNextRefresh = System.currentTimeMillis() + secretPeriod;
                    JSONObject localObject = new JSONObject(localConfig);
                    localObject.put("npt", secretNextRefresh);
                    pre.edit().putString("dcs_app_list2", localObject.toString()).apply();
                }
                return;
            }

            JSONObject rootObject = new JSONObject(serverConfig);
            if (rootObject.has("data")) {
                secretApps.clear();
                //解析数据列表
                JSONArray jsonArray = rootObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    secretApps.add(jsonArray.getString(i));
                }
            }

            if (rootObject.has("period")) {
                //这里存储的是采集周期,单位是小时，先转换为毫秒
                JSONObject jsonObject = rootObject.getJSONObject("period");
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    periods.put(key, jsonObject.optInt(key) * 60L * 60 * 1000);
                }
            }

            this.secretVersion = rootObject.optLong("ver");
            this.secretPeriod = rootObject.optInt("pd") * 60L * 60 * 1000;
            if (rootObject.has("npt")) {
                this.secretNextRefresh = rootObject.optLong("npt");
            } else {
                secretNextRefresh = System.currentTimeMillis() + secretPeriod;
                rootObject.put("npt", secretNextRefresh);
                if (context != null) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preference_of_dcs", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("dcs_app_list2", rootObject.toString()).apply();
                }
            }
        } catch (Exception e) {
            DCSUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    // 1 = listed, 0 = no list loaded yet, 2 = not listed
    public int getListType(String pkg) {
        // version stays 0 until a reply with a nonzero "ver" is parsed, so before that an unlisted
        // package gets 0 rather than 2.
        return allowedApps.contains(pkg) ? 1 : version == 0 ? 0 : 2;
    }

    /**
     * Each list is checked and fetched on its own; a failed fetch is printed and leaves that list
     * and its timer unchanged.
     */
    public void refresh() {
        if (isAppListDue()) {
            String url;
            // Debug mode selects the test host for the fetch.
            if (TelemetryManager.getInstance().getDebugMode()) {
                url = "https://ds-test.collector.example/logconf/v1/tsidlist";
            } else {
                url = "https://ds.collector.example/logconf/v1/tsidlist";
            }
            try {
                String result = HttpClient.fetch(url, "", version);
                parseAppList(result, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isSecretDue()) {
            String url;
            if (TelemetryManager.getInstance().getDebugMode()) {
                url = "https://ds-test.collector.example/logconf/v1/secret";
            } else {
                url = "https://ds.collector.example/logconf/v1/secret";
            }
            try {
                String result = HttpClient.fetch(url, "", secretVersion);
                parseSecretList(result, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
