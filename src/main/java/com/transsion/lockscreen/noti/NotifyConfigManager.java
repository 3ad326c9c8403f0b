/*
 * Handles the "os_lockscreen_notification" cloud-config value. It parses a service switch and
 * comma-separated add/delete lists of no-icon packages from the JSON into instance fields, then
 * applies them on BackgroundExecutor. handleConfigContent parses first and saves second, and the
 * background task reads these shared fields when it runs rather than a copy. The switch is written
 * to Settings.Global "os_lck_noti_sw". A change of switch state ends the task early, and a disable
 * also resets the init flag that LockScreenNotifyManager uses to reseed the allowed list.
 * NotifyEntry is the row shape handed to NotifySettingsDbHelper.
 */
package com.transsion.lockscreen.noti;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.device.info.BackgroundExecutor;

import settings.LockNotifySwitchManager;

public class NotifyConfigManager {
    private static volatile NotifyConfigManager instance;
    private Context context;
    /**
     * Null until a config containing "os_lck_noti_sw" arrives; after that it keeps the last value,
     * and is "enable" when that object has no "action".
     */
    private String switchValue;//区分服务的开关
    private String noIconAddStr;
    private String noIconDelStr;
    /**
     * Null when the matching string is empty. These are replaced only when a config contains
     * "os_lck_nt_noicon_list", so a later config without that object re-applies the previous
     * lists.
     */
    private String[] noIconAddList;
    private String[] noIconDelList;

    private NotifyConfigManager(Context context) {
        this.context = context;
    }

    public static NotifyConfigManager getInstance(Context context) {
        if (instance == null) {

            synchronized (NotifyConfigManager.class) {
                if (instance == null) {
                    // Stores the application context, so the singleton does not hold on to a
                    // caller's Activity.
                    instance = new NotifyConfigManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    //监听云端配置类型
    public void registerDataObserver() {
        Log.i("os_lock_noti_CfgManager", "NotificationCfgManager registerDataObserver: lockscreen notificaioin-----");
        // 监听总开关类型
        RemoteConfigGetter.registerListener("os_lockscreen_notification", (key, value) -> onConfigReceived(key, value));
    }

    /**
     * сloud  control 回调接口
     */
    private void onConfigReceived(String key, String value) {
        handleConfigContent(value);
    }

    public void handleConfigContent(String contentValue) {
        // An empty or null value leaves all fields and settings untouched.
        if (TextUtils.isEmpty(contentValue)) {
            return;
        }

        parseContentValue(contentValue);
        saveNtConfigData();
    }

    private void parseContentValue(String contentValue) {
        Log.i("os_lock_noti_CfgManager", "parseContentValue: contentValue = " + contentValue);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(contentValue);

            //noicon
            JSONObject jsonNoIcon = jsonObj.optJSONObject("os_lck_nt_noicon_list");
            if (jsonNoIcon != null) {
                JSONObject jsonActionNoicon = jsonNoIcon.optJSONObject("action");
                noIconAddStr = jsonActionNoicon.optString("noicon_add", "");
                noIconDelStr = jsonActionNoicon.optString("noicon_del", "");

                // For example, "a,b" gives {"a","b"}; String.split keeps empty middle items, so
                // "a,,b" gives three entries, one of them empty.
                noIconAddList = TextUtils.isEmpty(noIconAddStr) ? null : noIconAddStr.split(",");
                noIconDelList = TextUtils.isEmpty(noIconDelStr) ? null : noIconDelStr.split(",");
            }
        } catch (Exception e) {
            Log.e("os_lock_noti_CfgManager", "parseContentValue: noicon e = " + e.getMessage());
        }

        // Sits in its own try, so a failure in the no-icon block does not stop the switch from
        // being read.
        try {
            //switch
            JSONObject jsonSwitch = jsonObj.optJSONObject("os_lck_noti_sw");
            if (jsonSwitch != null) {
                switchValue = jsonSwitch.optString("action", "enable");
            }
        } catch (Exception e) {
            Log.e("os_lock_noti_CfgManager", "parseContentValue: noti_sw e = " + e.getMessage());
        }

        Log.d("os_lock_noti_CfgManager", "parseContentValue: nofitySwitchStr = " + switchValue);
    }

    /**
     * 子线程中 添加, 然后上报广播更新
     * */
    private void saveNtConfigData() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("os_lock_noti_CfgManager","saveNtConfigData: Remote nofitySwitchStr = " + switchValue + ", read settings provider sw = " + LockNotifySwitchManager.getInstance(context).isSwitchOn());
                    // True when the remote switch flips the stored state; the task then stops
                    // without touching no-icon data.
                    boolean reset = applySwitchSetting();
                    Log.d("os_lock_noti_CfgManager","saveNtConfigData: reset all data OR restart init, reset = " + reset);
                    if (reset) {
                        return;
                    }

                    //switch
                    if (switchValue != null && !TextUtils.isEmpty(switchValue)) {// null表示云端没有
                        Settings.Global.putString(context.getContentResolver(), "os_lck_noti_sw", switchValue);
                    }
                    // A "disable" that matches an already-off switch still blocks the no-icon
                    // writes below.
                    if ("disable".equals(switchValue)) {
                        Log.e("os_lock_noti_CfgManager","saveNtConfigData: os_lck_noti_sw = " + switchValue + ", can't save data to db!!!");
                        return;
                    }

                    //noicon
                    if (noIconAddList != null && noIconAddList.length > 0) {
                        List<NotifyConfigManager.NotifyEntry> list = new ArrayList<>(noIconAddList.length);
                        for (String pkg : noIconAddList) {
                            NotifyConfigManager.NotifyEntry entry = new NotifyConfigManager.NotifyEntry();
                            entry.packageName = pkg;
                            entry.channel = "";
                            list.add(entry);
                        }
                        NotifySettingsDbHelper.getInstance(context).setNotificationData(5, list);
                    }
                    // Deletion runs after the insert, so a package in both lists ends up removed:
                    // add "a,b" with del "b" leaves only a. deleteData returns early on a null
                    // array.
                    NotifySettingsDbHelper.getInstance(context).deleteData(5, noIconDelList);

                } catch (Exception e) {
                    Log.e("os_lock_noti_CfgManager","saveNtConfigData run: e = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 当os_lck_noti_sw发生改变时, 写入设置并返回true
     * */
    private boolean applySwitchSetting() {
        boolean res = false;

        // Two transitions count as a reset. Disable while on writes the setting and sets the init
        // flag to 0 so the next attach reseeds. Enable while off writes the setting only. Any
        // other value, including null or an unknown string, returns false.
        if ("disable".equals(switchValue)
                && LockNotifySwitchManager.getInstance(context).isSwitchOn()) {

            Settings.Global.putString(context.getContentResolver(), "os_lck_noti_sw", switchValue);
            context.getSharedPreferences("sp_lock_screen", Context.MODE_PRIVATE).edit().putInt("sp_lock_screen_noti_init", 0).apply();
            res = true;
        } else if ("enable".equals(switchValue)
                && !LockNotifySwitchManager.getInstance(context).isSwitchOn()) {
            Settings.Global.putString(context.getContentResolver(), "os_lck_noti_sw", switchValue);
            res = true;
        }
        return res;
    }

    /**
     * One row for the pkg/ch/level/flag columns; level and flag stay 0 unless set, and no caller
     * in these files sets them.
     */
    public static class NotifyEntry {
        public String packageName;
        public String channel;
        public int level;
        public int flag;
    }
}
