/*
 * Turns a remote configuration string into lock-screen pop package lists and a switch value, then
 * mirrors them into the pop database. A listener registered under "os_lockscreen_pop" hands each
 * value to applyConfig. applyConfig parses it on the calling thread into the block, notip and
 * filter add/delete fields and popSwitch, then queues a background task that reads those fields.
 * When the switch reads "disable", that task tries to wipe all pop data. Otherwise it writes adds
 * and then deletes through PopDatabaseHelper, reads the block table back for tracking, and asks
 * GarraVexManager to sync.
 */
package app.garravex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.app.ActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.device.info.BackgroundExecutor;
import app.device.info.ComponentCompat;
import app.athena.AthenaDelegator;
import jobs.BuildInfo;

public class GarraVexConfigManager {
    private static final String TAG = "os_lock_pop_CfgManager";
    private Context context;
    String[] blockAddArray;

    /**
     * blockDelArray stays null until a parse sees os_lck_pop_block_list. deletePopData returns
     * early on a null array, so nothing is deleted from the block table before then; the notip and
     * filter delete arrays behave the same way.
     */
    String[] blockDelArray;

    /**
     * Starts as an empty list so that size() in the parse logging and the empty check in
     * setPopData work before any section has been parsed.
     */
    private List<String> blockAddList = new ArrayList();

    private List<String> blockDelList = new ArrayList();

    String[] notipAddArray;

    String[] notipDelArray;

    private List<String> notipAddList = new ArrayList();

    private List<String> notipDelList = new ArrayList();

    String[] filterAddArray;

    String[] filterDelArray;

    private List<String> filterAddList = new ArrayList();

    private List<String> filterDelList = new ArrayList();

    /**
     * Filled by the background task from the block table after each save and handed as a string to
     * trackGarraVexBlockList. It is cleared first, so each run reports only the rows present at
     * that moment.
     */
    private List<String> blockPkgList = new ArrayList();

    private static volatile GarraVexConfigManager sInstance;

    /**
     * Null until a parse sees os_lck_pop_sw. Only the exact text "disable" stops saving, so null
     * or any other text lets the save run.
     */
    private String popSwitch;

    /**
     * Copied from the "edit" row of pop_config at each save, or 0 when that row is absent. Any
     * non-zero value keeps the remote notip list out of the database.
     */
    private int popEdit = 0;

    private GarraVexConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. Only the first
     * caller's context is kept, reduced to its application context; contexts passed later are
     * ignored.
     */
    public static GarraVexConfigManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GarraVexConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new GarraVexConfigManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * description: isDelAllOrRestart
     * clear all pop data, drop the pop database and reset the init flag
     */
    private boolean clearAllPopData() {
        // Below this sdkVersion nothing is cleared and false is returned, which sends
        // saveConfigToDb to its cannot-save branch.
        if (ComponentCompat.sdkVersion >= 302124) {
            try {
                Log.i(TAG, "isDelAllOrRestart: clear all pop data done!!!");
                ActivityManager.instance().setActivityOnKeyguardIntercept(null);
                ActivityManager.instance().setVisibleToKeyguardFilter(null, 0, true);
                ActivityManager.instance().setVisibleToKeyguardFilter(null, 0, false);
                // Tables are dropped through the open writable connection before the file itself
                // is deleted, and sp_lock_screen_pop_init is reset last. An exception at any step
                // returns false and leaves the earlier steps done.
                SQLiteDatabase writableDatabase = PopDatabaseHelper.getInstance(context).getWritableDatabase();
                PopDatabaseHelper.getInstance(context).dropTables(writableDatabase);
                PopDatabaseHelper.getInstance(context).dropDatabaseFile();
                context.getSharedPreferences("sp_lock_screen", Context.MODE_PRIVATE).edit().putInt("sp_lock_screen_pop_init", 0).apply();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "isDelAllOrRestart e = " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    private void onRemoteConfig(String key, String value) {
        // The key is ignored; only the value drives parsing and saving.
        applyConfig(value);
    }

    private void parseContentValue(String contentValue) {
        Log.i(TAG, "parseContentValue: contentValue = " + contentValue);
        JSONObject config = null;
        try {
            // If this throws, config stays null and each later block fails on it and is
            // caught. No list and no switch change.
            config = new JSONObject(contentValue);
            JSONObject blockList = config.optJSONObject("os_lck_pop_block_list");
            // A section absent from the JSON leaves that section's earlier arrays and lists in
            // place. Values from a previous config therefore persist until a new one names the
            // section again.
            if (blockList != null) {
                String blockAdd = blockList.optString("block_add", "");
                String blockDel = blockList.optString("block_del", "");
                // A missing or "" entry gives an empty array, and "a,b" gives [a, b].
                // Arrays.asList returns fixed-size views of these arrays.
                this.blockAddArray = TextUtils.isEmpty(blockAdd) ? new String[0] : blockAdd.split(",");
                this.blockDelArray = TextUtils.isEmpty(blockDel) ? new String[0] : blockDel.split(",");
                this.blockAddList = Arrays.asList(this.blockAddArray);
                this.blockDelList = Arrays.asList(this.blockDelArray);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseContentValue: block e = " + e.getMessage());
        }
        try {
            JSONObject notipList = config.optJSONObject("os_lck_pop_notip_list");
            if (notipList != null) {
                String notipAdd = notipList.optString("notip_add", "");
                String notipDel = notipList.optString("notip_del", "");
                this.notipAddArray = TextUtils.isEmpty(notipAdd) ? new String[0] : notipAdd.split(",");
                this.notipDelArray = TextUtils.isEmpty(notipDel) ? new String[0] : notipDel.split(",");
                this.notipAddList = Arrays.asList(this.notipAddArray);
                this.notipDelList = Arrays.asList(this.notipDelArray);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseContentValue: notip e = " + e.getMessage());
        }
        try {
            JSONObject filterList = config.optJSONObject("os_lck_pop_filter_list");
            if (filterList != null) {
                String filterAdd = filterList.optString("filter_add", "");
                String filterDel = filterList.optString("filter_del", "");
                this.filterAddArray = TextUtils.isEmpty(filterAdd) ? new String[0] : filterAdd.split(",");
                this.filterDelArray = TextUtils.isEmpty(filterDel) ? new String[0] : filterDel.split(",");
                this.filterAddList = Arrays.asList(this.filterAddArray);
                this.filterDelList = Arrays.asList(this.filterDelArray);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseContentValue: filter e = " + e.getMessage());
        }
        try {
            JSONObject popSwitchConfig = config.optJSONObject("os_lck_pop_sw");
            // An os_lck_pop_sw object without "action" sets "enable". An absent object keeps
            // whatever popSwitch held before.
            if (popSwitchConfig != null) {
                this.popSwitch = popSwitchConfig.optString("action", "enable");
            }
        } catch (Exception e) {
            Log.e(TAG, "parseContentValue: pop_sw e = " + e.getMessage());
        }
        Log.d(TAG, "parseContentValue: blockAddList = " + this.blockAddList + ", len = " + this.blockAddList.size());
        Log.d(TAG, "parseContentValue: blockDelList = " + this.blockDelList + ", len = " + this.blockDelList.size());
        Log.d(TAG, "parseContentValue: notipAddList = " + this.notipAddList + ", len = " + this.notipAddList.size());
        Log.d(TAG, "parseContentValue: notipDelList = " + this.notipDelList + ", len = " + this.notipDelList.size());
        Log.d(TAG, "parseContentValue: filterAddList = " + this.filterAddList + ", len = " + this.filterAddList.size());
        Log.d(TAG, "parseContentValue: filterDelList = " + this.filterDelList + ", len = " + this.filterDelList.size());
        Log.e(TAG, "parseContentValue: popSwitchString = " + this.popSwitch);
    }

    private void saveConfigToDb() {
        // The database work runs on BackgroundExecutor and reads the fields when it runs, not when
        // it was queued. A parse that completes before the task starts changes what it saves.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean reset = false;
                try {
                    // "disable" with a successful wipe returns at once. "disable" with a failed or
                    // unsupported wipe reaches the else branch and only logs. Any other value,
                    // including null, saves.
                    if ("disable".equals(GarraVexConfigManager.this.popSwitch) && GarraVexConfigManager.this.clearAllPopData()) {
                        reset = true;
                    }
                    Log.d(GarraVexConfigManager.TAG, "run: reset all data OR restart init, reset = " + reset);
                    if (reset) {
                        return;
                    }
                    if (!"disable".equals(GarraVexConfigManager.this.popSwitch)) {
                        Log.e("os_lock_pop_CfgManager", "run: 开始保存  ===========================  start  ");
                        GarraVexConfigManager.this.popEdit = PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).getConfigInt("edit", 0);
                        Log.e("os_lock_pop_CfgManager", "获取pop config的值  popEdit = " + GarraVexConfigManager.this.popEdit);
                        // For each table, adds run before deletes. A package listed in both
                        // block_add and block_del, for example "a" in both, is inserted and then
                        // removed, so it ends up absent.
                        PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).setPopData(1, GarraVexConfigManager.this.blockAddList);
                        PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).deletePopData(1, GarraVexConfigManager.this.blockDelArray);
                        // setPopNotipData stores every listed package with state "-1", replacing
                        // any state already stored. Skipping both notip writes when edit is
                        // non-zero leaves states written by updateNotipState untouched.
                        if (GarraVexConfigManager.this.popEdit == 0) {
                            PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).setPopNotipData(3, GarraVexConfigManager.this.notipAddList);
                            PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).deletePopData(3, GarraVexConfigManager.this.notipDelArray);
                        }
                        PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).setPopData(4, GarraVexConfigManager.this.filterAddList);
                        PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).deletePopData(4, GarraVexConfigManager.this.filterDelArray);
                        Log.e("os_lock_pop_CfgManager", "run: 保存完成  ===========================  end  ");
                        Log.e("os_lock_pop_CfgManager", "run: 调试获取数据开始 ==================================== start  ");
                        GarraVexConfigManager.this.blockPkgList.clear();
                        // A null cursor from queryPopData ends the loop at once and leaves the
                        // list empty. The finally closes the cursor whether the read completes or
                        // throws.
                        Cursor blockCursor = PopDatabaseHelper.getInstance(GarraVexConfigManager.this.context).queryPopData(1, null, null, null, null);
                        try {
                            while (blockCursor != null) {
                                if (!blockCursor.moveToNext()) {
                                    break;
                                }
                                String pkg = blockCursor.getString(blockCursor.getColumnIndex("pkg"));
                                Log.e("os_lock_pop_CfgManager", "run: blockCursor pkg ===> " + pkg + ", size = " + blockCursor.getPosition());
                                GarraVexConfigManager.this.blockPkgList.add(pkg);
                            }
                        } catch (Exception e) {
                            Log.e(GarraVexConfigManager.TAG, "blockCursor: e = " + e.toString());
                        } finally {
                            if (blockCursor != null) {
                                blockCursor.close();
                            }
                        }
                        // Runs even when the block table is empty, in which case the string is
                        // "[]". The sync with type 2 is requested only after the tracking call.
                        AthenaDelegator.getInstance(GarraVexConfigManager.this.context).trackGarraVexBlockList(GarraVexConfigManager.this.blockPkgList.toString(), BuildInfo.VersionTags.versionPrefix);
                        Log.e("os_lock_pop_CfgManager", "run: 调试获取数据结束 ===================================== end  ");
                        GarraVexManager.getInstance(GarraVexConfigManager.this.context).syncPopData(2);
                    } else {
                        Log.e(GarraVexConfigManager.TAG, "savePopConfigData: os_lck_pop_sw = " + GarraVexConfigManager.this.popSwitch + ", can't save data to db!!!");
                    }
                } catch (Exception e2) {
                    Log.e(GarraVexConfigManager.TAG, "savePopConfigData run: e = " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
        });
    }

    public void registerDataObserver() {
        Log.i(TAG, "GarraVexCfgManager registerDataObserver: lockscreen popup-----");
        // The lambda forwards each delivered key and value to onRemoteConfig.
        RemoteConfigGetter.registerListener("os_lockscreen_pop", (key, value) -> onRemoteConfig(key, value));
    }

    public void applyConfig(String configValue) {
        // Null or empty values are dropped before parsing, so neither the fields nor the database
        // change.
        if (!TextUtils.isEmpty(configValue)) {
            parseContentValue(configValue);
            saveConfigToDb();
        }
    }
}
