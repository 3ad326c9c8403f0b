/*
 * Applies notification settings pushed by remote configuration to installed apps and their
 * notification channels, and puts back each app's or channel's earlier settings once the
 * configuration drops it. onServiceCreate gets the notification manager binder and registers two
 * config listeners; their JSON is parsed off the callback by parseAppRules or parseChannelRules.
 * Before an app rule runs, the current state is saved as an "origin" rule string, and both rule
 * types are stored through NotiDbHelper. The reset methods compare stored ids with the latest
 * remote list and replay the saved origin for ids that are gone. Every item passes through a
 * user-edit check against channelFlags, a cache that a content observer refreshes.
 */
package app.privovan;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.hola.R;

import app.guard.SystemUtils;
import app.device.info.BackgroundExecutor;
import jobs.InitializableService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.ReflectUtils;
import app.device.info.PackageUtils;

import notidb.NotiDbHelper;

import entity.AppRuleEntity;
import entity.ChannelRuleEntity;

/**
 * Exposed through the lazily built instance from getInstance; onServiceCreate must run before any
 * other method, because context and notificationService are only set there.
 */
public class NotiCenterManager2 extends InitializableService {

    private static final String TAG = "os_noti_cloud_13";

    /**
     * Set only in onServiceCreate; every provider query, database helper and resource lookup here
     * depends on it.
     */
    private Context context;
    public final List<String> channelFlags = new ArrayList<>();
    /**
     * Binder to the platform notification service, taken from ServiceManager; it stays null until
     * onServiceCreate.
     */
    private INotificationManager notificationService;
    private ContentObserver channelObserver; // 监听 ChannelNotification 用户编辑
    /**
     * Keeps a repeated onServiceCreate from registering a second observer; onServiceDestory sets
     * it back to false.
     */
    private boolean observerRegistered = false;

    /**
     * Reports whether the package is on the lock-screen allow list by scanning every provider row
     * for a case-insensitive match on the "pkg" column. buildOriginRule uses it for the "lockscr"
     * value.
     */
    private boolean isLockScreenAllowed(String pkg) {
        boolean isLocation = false;
        Uri uri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/allowedlist");
        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor means the provider could not be queried, and it is counted as not
            // allowed.
            if (c == null) {
                return false;
            }
            while (c.moveToNext()) {
                String locationPkg = c.getString(c.getColumnIndex("pkg"));
                if (pkg.equalsIgnoreCase(locationPkg)) {
                    Log.d(TAG, pkg + " Lock screen notification is open");
                    return true;
                }
            }
            // isLocation is never changed, so when no row matches the result is false.
            return isLocation;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * canPlaySound is looked up by reflection on the binder's runtime class. When the method
     * cannot be found, or the invoke throws, the result is true, so the origin snapshot records
     * ring as on.
     */
    private boolean getAppRingEnabled(String pkg, int uid) {
        boolean ret = true;
        Method canPlaySoundMethod;
        Class<? extends INotificationManager> clsNotiBinder = notificationService.getClass();
        canPlaySoundMethod = ReflectUtils.findMethod(clsNotiBinder, "canPlaySound", new Class[]{String.class, int.class});
        if (canPlaySoundMethod == null) return ret;
        try {
            ret = (boolean) canPlaySoundMethod.invoke(notificationService, pkg, uid);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Log.d(TAG, "getAppNotiRing: ", e);
        }

        return ret;
    }

    /**
     * A RemoteException gives true, so a failed read is saved in the origin rule as "swh=1".
     */
    private boolean getAppNotifySwitch(String pkg, int uid) {
        boolean ret;
        try {
            ret = notificationService.areNotificationsEnabledForPackage(pkg, uid);
        } catch (RemoteException e) {
            ret = true;
            Log.d("TPMS", "getAppNotiSwitch: notifySwitch e = " + e.toString());
        }
        return ret;
    }

    /**
     * Works like getAppRingEnabled but with canPlayVibration. A missing method or a failed invoke
     * both give true.
     */
    private boolean getAppVibrationEnabled(String pkg, int uid) {

        boolean ret = true;
        Method canPlayVibrationMethod;
        Class<? extends INotificationManager> clsNotiBinder = notificationService.getClass();
        canPlayVibrationMethod = ReflectUtils.findMethod(clsNotiBinder, "canPlayVibration", new Class[]{String.class, int.class});
        if (canPlayVibrationMethod == null) return ret;
        try {
            ret = (boolean) canPlayVibrationMethod.invoke(notificationService, pkg, uid);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Log.d(TAG, "getAppNotiVibration: ", e);
        }
        return ret;
    }

    /**
     * Returns the "pkg_chid" value of every row that NotiDbHelper.query returns. parseChannelRules
     * writes these ids as "pkg##channelId", and resetRemovedChannels compares them with the remote
     * list.
     */
    private List<String> getSavedChannelIds() {
        Cursor dbList = NotiDbHelper.getInstance(context).query(new String[]{"pkg_chid"}, null, null);
        List<String> channelDbPkgList = new ArrayList<>();
        try {
            while (dbList != null && dbList.moveToNext()) {
                String str = dbList.getString(dbList.getColumnIndex("pkg_chid"));
                channelDbPkgList.add(str);
            }
        } finally {
            if (dbList != null) {
                dbList.close();
            }
        }
        return channelDbPkgList;
    }

    /**
     * Replaces the whole flag cache with the provider's current rows. The clear and all the adds
     * happen under one lock, so isUserEdited sees either the old list or the complete new one. On
     * a null cursor the old cache is kept, and on an exception the list is left in whatever state
     * it had reached.
     */
    private void loadChannelFlags() {
        Cursor flagCursor = null;
        try {
            Uri flagUri = Uri.parse("content://com.transsion.notification/ChannelNotification");
            ContentResolver cr = context.getContentResolver();
            flagCursor = cr.query(flagUri, null, null, null, null);
            if (flagCursor != null) {
                synchronized (channelFlags) {
                    channelFlags.clear();

                    while (flagCursor.moveToNext()) {
                        String flag = flagCursor.getString(flagCursor.getColumnIndex("flag"));
                        channelFlags.add(flag); // 缓存 flag

                        // getCount is the size of the whole cursor, so the same count is logged
                        // for every row.
                        Log.i(TAG, "user edit ch flag: " + flag + ", count = " + flagCursor.getCount());
                    }
                }
            } else {
                Log.d(TAG, "flagCursor == null");
            }
        } catch (Exception e) {
            Log.e(TAG, "getChannelFlagList e = " + e.getMessage());
        } finally {
            if (flagCursor != null) {
                flagCursor.close();
            }
        }
    }

    /**
     * The +2 skips both characters of the "##" separator: for "com.a##ch1", indexOf('#') is 5 and
     * the substring starts at 7, giving "ch1". Input without '#' gives "".
     */
    private String extractChannelId(String pkgCHID) {
        String channelId = "";
        if (pkgCHID.contains("#")) {
            channelId = pkgCHID.substring(pkgCHID.indexOf('#') + 2);
            Log.d(TAG, "resetChannelFun: channelID = " + pkgCHID);
        }
        return channelId;
    }

    /**
     * Built lazily by getInstance, which does no locking.
     */
    private static NotiCenterManager2 ins;

    public static NotiCenterManager2 getInstance() {
        if (ins == null) {
            ins = new NotiCenterManager2();
        }
        return ins;
    }

    /**
     * Takes the text before the first '#': "com.a##ch1" gives "com.a". Input without '#' gives "".
     */
    private String extractPackageName(String pkgCHID) {
        String pkg = "";
        if (pkgCHID.contains("#")) {
            pkg = pkgCHID.substring(0, pkgCHID.indexOf('#'));
            Log.d(TAG, "getPackageName:  pkg = " + pkg);
        }
        return pkg;
    }

    private boolean isUserEdited(String item, String pkgAppOrChannelId) {
        synchronized (channelFlags) {
            return channelFlags.contains(item + pkgAppOrChannelId);
        }
    }

    // --- Listener implementations ---
    private void handleAppRuleConfig(String key, String config) {
        // The key is not used. Null or empty config is ignored. Otherwise parsing, binder calls
        // and database writes run on BackgroundExecutor, so the listener callback returns without
        // doing them itself.
        Log.d(TAG, "appNotiStr = " + config);
        if (TextUtils.isEmpty(config)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NotiCenterManager2.this.parseAppRules(config);
            }
        });
    }

    private void handleChannelRuleConfig(String key, String config) {
        // Same pattern as handleAppRuleConfig, but it feeds parseChannelRules.
        Log.d(TAG, "channelNotiStr = " + config);
        if (TextUtils.isEmpty(config)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NotiCenterManager2.this.parseChannelRules(config);
            }
        });
    }

    // --- Rule application ---
    private void applyRuleItem(String pkg, boolean enable, int uid, String pkgAt, String itemName) {
        // The single entry for every app-level item, covering remote rules, origin restores and
        // install-time replays, so each of them respects user edits. For an unknown item name
        // mapRuleToKey returns "", so the edit check looks up the bare "pkg@@" prefix before the
        // switch logs the name as invalid.
        if (pkg == null) {
            return;
        }
        if (isUserEdited(pkgAt, mapRuleToKey(itemName))) {
            Log.d(TAG, "ignore set: " + pkg + "@@" + itemName + ", cause edited by user");
            return;
        }
        switch (itemName) {
            case "swh":
                setSwitchEnabled(pkg, enable, uid);
                break;
            case "badge":
                setBadgeEnabled(pkg, enable, uid);
                break;
            case "ring":
                setRingEnabled(pkg, enable, uid);
                break;
            case "vib":
                setVibrationEnabled(pkg, enable, uid);
                break;
            case "banner":
                setBannerEnabled(pkg, enable, uid);
                break;
            case "lockscr":
                setLockScreenEnabled(pkg, enable, uid);
                break;
            // Unknown item names change nothing.
            default:
                Log.d(TAG, "realExecChannelNotiSwitchState: invalid rule");
        }
    }

    // --- User edited registration ---
    private void registerChannelObserver() {
        // new Handler() binds to the Looper of the thread running onServiceCreate, so that thread
        // needs a Looper, and onChange (with its loadChannelFlags reload) runs on it.
        channelObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d(TAG, "noti center channel user edit change !!!");
                loadChannelFlags(); // 刷新本地缓存
            }
        };

        try {
            // The true argument makes changes under sub-paths of the URI trigger onChange as well.
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://com.transsion.notification/ChannelNotification"),
                    true,
                    channelObserver
            );
        } catch (Exception e) {
            // A failed registration is only logged; onServiceCreate still marks the observer as
            // registered.
            Log.d(TAG, "registerChannelFlagObserver: Exception :", e);
        }
    }

    // handle unloading observers
    @Override
    public void onServiceDestory() {
        observerRegistered = false;
        if (channelObserver != null) {
            context.getContentResolver().unregisterContentObserver(channelObserver);
        }
    }

    // --- Save item recover ---
    private void resetRemovedApps(List<String> appRemotePkgList) {
        // Restores apps that the latest remote list no longer names. For example, with stored
        // [com.a, com.b] and remote [com.a], only com.b is restored. The saved "orgin" column is
        // replayed through execAppOriginRule and the stored row is then deleted, so later passes
        // skip it.
        List<String> appDbPkgList = getDbPackageList();
        String originRule = "";
        // for循环用于判断数据库中哪些包名在云控中被删除了
        for (String pkgDb : appDbPkgList) {
            if (!appRemotePkgList.contains(pkgDb)) {
                Cursor appDbFirstList = NotiDbHelper.getInstance(context).queryByType(
                        1, null, "pkg=?", new String[]{pkgDb});
                try {
                    // When several rows match, the value from the last row read is the one used.
                    while (appDbFirstList != null && appDbFirstList.moveToNext()) {
                        // 取出数据库行item的原始数据
                        originRule = appDbFirstList.getString(appDbFirstList.getColumnIndex("orgin"));
                        Log.d(TAG, "onReceive: 新安装的包名，数据库对它保存的远程指令是： " + originRule);
                    }
                } finally {
                    if (appDbFirstList != null) {
                        appDbFirstList.close();
                    }
                }
                Log.d(TAG, "resetAppFun: 走进恢复的判断了 , appDbPkgList = " + appDbPkgList + " , remoteList = " + appRemotePkgList);
                // The uid is not checked here; it is passed on to the setters unchanged.
                int uid = PackageUtils.getUid(context, pkgDb);
                // 执行恢复
                if (!TextUtils.isEmpty(originRule)) {
                    execAppOriginRule(pkgDb, originRule, uid);
                    NotiDbHelper.getInstance(context).deleteRecord(pkgDb, "pkg_app_list");
                }
            }
        }
    }

    /**
     * channel rule: 恢复被云控移除的 channel 配置
     *
     * @param channelRemotePkgList 云控下发的 pkg##channelId 列表
     */
    private void resetRemovedChannels(List<String> channelRemotePkgList) {
        // The channel is re-fetched from the service, with a null conversation id and deleted
        // channels included, because the origin rule is applied to that live NotificationChannel
        // object.
        List<String> channelDbPkgList = getSavedChannelIds();
        String originRule;
        // for循环用于判断数据库中哪些包名在云控中被删除了
        for (String dbChannelId : channelDbPkgList) {
            if (!channelRemotePkgList.contains(dbChannelId)) {
                String appPkg = extractPackageName(dbChannelId);
                String channelId = extractChannelId(dbChannelId);
                Log.d(TAG, "resetChannelFun: 被云控取消配置的是 = " + dbChannelId);
                Log.d(TAG, "resetChannelFun: 走进恢复的判断了 , appDbPkgList = " + channelDbPkgList + " , remoteList = " + channelRemotePkgList);
                int uid = PackageUtils.getUid(context, appPkg);
                // Only packages whose uid resolves to zero or more go on to the restore.
                if (uid >= 0) {
                    NotificationChannel channel = null;
                    try {
                        channel = notificationService.getNotificationChannelForPackage(appPkg, uid, channelId, null, true);
                        Log.d(TAG, "parseSaveChannelRules: channel = " + channel);
                    } catch (RemoteException e) {
                        Log.d(TAG, "parseSaveChannelRules channelId = " + channelId + ", channel !!! = " + channel);
                    }
                    // 遍历channel的数据库
                    Cursor dbChannelList = NotiDbHelper.getInstance(context).query(
                            null, "pkg_chid=?", new String[]{dbChannelId});

                    try {
                        // With a null channel the loop body never runs, so the stored row stays
                        // and a later pass can restore it.
                        while (dbChannelList != null && channel != null && dbChannelList.moveToNext()) {
                            // 取出数据库行item的原始数据
                            originRule = dbChannelList.getString(dbChannelList.getColumnIndex("orgin"));
                            Log.d(TAG, "resetChannelFun: 被云控清除的channel的原始数据为 = " + originRule);
                            // 执行恢复
                            if (originRule != null) {
                                execChannelOriginRule(appPkg, originRule, channel, uid);
                                Log.d(TAG, "resetChannelFun: channel执行了恢复操作");
                                // The row is removed only after the origin has been applied.
                                NotiDbHelper.getInstance(context).deleteChannelRecord(dbChannelId, "pkg_ch_list");
                            }
                        }
                    } finally {
                        if (dbChannelList != null) {
                            dbChannelList.close();
                        }
                    }
                }
            }
        }
    }

    // --- Rule executors and core ops ---
    private void setBadgeEnabled(String pkg, boolean enable, int uid) {
        // Failures are logged and otherwise ignored, like the other binder setters below.
        Log.w(TAG, "setAppNotiBadge: pkg = " + pkg + ", enable = " + enable);
        try {
            notificationService.setShowBadge(pkg, uid, enable);
        } catch (RemoteException e) {
            Log.d(TAG, "setAppNotiBadge e = " + e);
        }
    }

    /**
     * The float list holds packages whose banners are off, and isBannerEnabled reads it the same
     * way. Enabling removes the package through the Bundle-based ContentResolver.delete; disabling
     * inserts a row with "pkg".
     */
    private void setBannerEnabled(String pkg, boolean enable, int uid) {
        Log.w(TAG, "setAppNotiBanner: pkg = " + pkg + ", enable = " + enable);
        if (enable) {
            // 开启横幅：从列表中移除
            Bundle b = new Bundle();
            b.putString("pkg", pkg);
            Uri removeFloatUri = Uri.parse("content://com.transsion.noticenter.FloatProvider/floatlist");
            context.getContentResolver().delete(removeFloatUri, b);
        } else {
            // 关闭横幅：加入列表
            ContentValues cv = new ContentValues();
            cv.put("pkg", pkg);
            Uri addFloatUri = Uri.parse("content://com.transsion.noticenter.FloatProvider/floatlist");
            context.getContentResolver().insert(addFloatUri, cv);
        }
    }

    /**
     * Enabling inserts empty ContentValues and passes the package in a one-element array under the
     * "allow" extra. Disabling passes the package name as the delete selection string. Only
     * SecurityException is caught.
     */
    private void setLockScreenEnabled(String pkg, boolean enable, int uid) {
        Log.w(TAG, "setAppNotiLock: pkg = " + pkg + ", enable = " + enable);
        if (enable) {
            ContentValues cv = new ContentValues();
            Uri insertUri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/allowedlist");
            Bundle b = new Bundle();
            String allow = "allow";
            b.putStringArray(allow, new String[]{pkg});
            try {
                context.getContentResolver().insert(insertUri, cv, b);
            } catch (SecurityException e) {
                Log.d(TAG, "setAppNotiLock open e = " + e);
            }
        } else {
            ContentValues cv = new ContentValues();
            String key = "pkg";
            cv.put(key, pkg);
            Uri deleteUri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/allowedlist");
            try {
                context.getContentResolver().delete(deleteUri, pkg, null);
            } catch (SecurityException e) {
                Log.d(TAG, "setAppNotiLock close e = " + e);
            }
        }
    }

    /**
     * setPlaySound(String, int, boolean) is found by reflection on the binder class. When it is
     * missing, the call returns without any change or log.
     */
    private void setRingEnabled(String pkg, boolean enable, int uid) {
        Log.w(TAG, "setAppNotiRing: pkg = " + pkg + ", enable = " + enable);
        Method setPlaySoundMethod = ReflectUtils.findMethod(
                notificationService.getClass(),
                "setPlaySound",
                new Class[]{String.class, int.class, boolean.class});
        if (setPlaySoundMethod == null) return;
        try {
            setPlaySoundMethod.invoke(notificationService, pkg, uid, enable);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.d(TAG, "setAppNotiRing: ", e);
        }
    }

    /**
     * Turns all notifications for the package on or off; a RemoteException is only logged.
     */
    private void setSwitchEnabled(String pkg, boolean enable, int uid) {
        Log.w(TAG, "setAppNotiSwitch: pkg = " + pkg + ", enable = " + enable);
        try {
            notificationService.setNotificationsEnabledForPackage(pkg, uid, enable);
        } catch (RemoteException e) {
            Log.d(TAG, "setAppNotiSwitch e = " + e);
        }
    }

    /**
     * Mirrors setRingEnabled but uses setPlayVibration.
     */
    private void setVibrationEnabled(String pkg, boolean enable, int uid) {
        Log.w(TAG, "setAppNotiVibration: pkg = " + pkg + ", enable = " + enable);
        Method canPlayVibrationMethod = ReflectUtils.findMethod(
                notificationService.getClass(),
                "setPlayVibration",
                new Class[]{String.class, int.class, boolean.class});
        if (canPlayVibrationMethod == null) return;
        try {
            canPlayVibrationMethod.invoke(notificationService, pkg, uid, enable);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.d(TAG, "setAppNotiVibration: ", e);
        }
    }

    /**
     * Applies the built-in app and channel lists once per install of this data. The preference
     * flag is written only after both lists have been parsed. onServiceCreate runs this after
     * loadChannelFlags, so user edits are already cached when the built-in items are applied.
     */
    private void migrateLocalListsOnce() {
        if (SystemUtils.isSupportNotiList) {
            SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
            int locationListCache = sp.getInt("notification_locationlist", 0);
            Log.d(TAG, "whetherToExecuteLocalList: sp中的缓存 = " + locationListCache);
            if (locationListCache != 1) {
                // 执行本地内置列表
                loadAppList();
                loadChannelList();
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("notification_locationlist", 1);
                editor.apply();
            }
        }
    }

    /**
     * Snapshots the package's current settings in the same item format the exec methods parse.
     * With everything on except banner and lock screen it yields
     * "swh=1,badge=1,banner=0,lockscr=0,ring=1,vib=1;". The trailing ';' is the character that the
     * exec methods strip.
     */
    private String buildOriginRule(String appPkg, int uid) {
        String originRule = "";
        int isSwitch = getAppNotifySwitch(appPkg, uid) ? 1 : 0;
        int isBadge = isBadgeEnabled(appPkg, uid) ? 1 : 0;
        int isBanner = isBannerEnabled(appPkg) ? 1 : 0;
        int isLockScr = isLockScreenAllowed(appPkg) ? 1 : 0;
        int isRing = getAppRingEnabled(appPkg, uid) ? 1 : 0;
        int isVib = getAppVibrationEnabled(appPkg, uid) ? 1 : 0;

        originRule += "swh=" + isSwitch + ",badge=" + isBadge + ",banner=" + isBanner + ",lockscr=" + isLockScr + ",ring=" + isRing + ",vib=" + isVib + ";";
        Log.d(TAG, "buildAppOriginRule: originRule " + originRule);
        return originRule;
    }

    /**
     * 将规则项名称（如 "badge", "ring"）映射为对应的 ContentProvider 数据库中使用的 key 字符串。
     * <p>
     * 该 key 表示系统用户是否手动修改过某项通知设置，用于判断是否应忽略云控推送的覆盖。
     *
     * @param itemName 云控中的规则项名称，如 "badge"、"ring" 等
     * @return 对应数据库中使用的 key 字符串（如 "ring" → "allow_play_sound"），无效规则返回空串
     */
    private String mapRuleToKey(String itemName) {
        String key = "";
        switch (itemName) {
            case "swh":
                key = "block";
                break;
            case "badge":
                key = "badge";
                break;
            case "ring":
                key = "allow_play_sound";
                break;
            case "vib":
                key = "allow_vibrate";
                break;
            case "banner":
                key = "suspend_notice";
                break;
            case "lockscr":
                key = "lock_screen_notification";
                break;
            // The returned key is appended to "pkg@@" in isUserEdited.
            default:
                Log.d(TAG, "realExecChannelNotiSwitchState: invalid rule");
        }
        return key;
    }

    /**
     * The bundled JSON goes through the same parse path as remote config, including the database
     * save and the restore pass.
     */
    private void loadAppList() {
        String appNotiStr = context.getResources().getString(R.string.applist);
        parseAppRules(appNotiStr);
    }

    private void loadChannelList() {
        String channelNotiStr = context.getResources().getString(R.string.channellist);
        parseChannelRules(channelNotiStr);
    }

    /**
     * Lists the "pkg" column of type-1 rows, the same type that parseAppRules passes to
     * saveAppRules.
     */
    private List<String> getDbPackageList() {
        Cursor dbList = NotiDbHelper.getInstance(context).queryByType(1, new String[]{"pkg"}, null, null);
        List<String> appDbPkgList = new ArrayList<>();
        try {
            while (dbList != null && dbList.moveToNext()) {
                String str = dbList.getString(dbList.getColumnIndex("pkg"));
                appDbPkgList.add(str);
            }
        } finally {
            if (dbList != null) {
                dbList.close();
            }
        }
        return appDbPkgList;
    }

    /**
     * A RemoteException gives true, so the origin rule records badges as shown.
     */
    private boolean isBadgeEnabled(String pkg, int uid) {
        try {
            return notificationService.canShowBadge(pkg, uid);
        } catch (RemoteException e) {
            Log.d(TAG, "getAppNotiBadge: ", e);
            return true;
        }
    }

    /**
     * Expects {"noti_app_rule":[{"pkg":..,"rule":..}]}. Null input, bad JSON or a missing array
     * stops here, and in that case no restore runs either. For each installed package the origin
     * is built before execAppRule, so it captures the settings as they were before this rule.
     * Packages that are not installed are saved with an empty origin, so PackageInstallReceiver
     * can apply the remote rule later.
     */
    public void parseAppRules(String remoteJsonString) {
        if (remoteJsonString == null) {
            Log.d(TAG, "parseSaveAppRules: appNotiStr is null");
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(remoteJsonString);
        } catch (JSONException e) {
            Log.d(TAG, "parseSaveAppRules: ", e);
            return;
        }

        // 获取 noti_app_rule 数组
        JSONArray notiAppRuleArray = jsonObject.optJSONArray("noti_app_rule");
        if (notiAppRuleArray != null) {
            List<AppRuleEntity> appRuleList = new ArrayList<>();
            List<String> appRemotePkgList = new ArrayList<>();

            for (int i = 0; i < notiAppRuleArray.length(); i++) {
                try {
                    // 获取每个 JSONObject
                    JSONObject packageObject = (JSONObject) notiAppRuleArray.get(i);

                    // 从当前对象中提取 pkg 和 rule 字段
                    String pkg = packageObject.optString("pkg");
                    String rule = packageObject.optString("rule");
                    if (pkg != null) {
                        // 存入remotePkgList并且在数据库制作原始数据包名列表
                        appRemotePkgList.add(pkg);
                        int uid;
                        boolean isInstalled = PackageUtils.isPackageInstalled(pkg, context);
                        String originRuleString = "";
                        if (isInstalled) {
                            // 获取uid并且取出原始数据依据uid
                            uid = PackageUtils.getUid(context, pkg);
                            // Order matters: if the rule ran first, the snapshot would record the
                            // remote values and the later restore would be a no-op.
                            originRuleString = buildOriginRule(pkg, uid);
                            // execute rule
                            execAppRule(pkg, rule, uid);
                        } else {
                            Log.d(TAG, "parseSaveAppRules: pkg = " + pkg + ",,, no install !!!");
                        }
                        Log.d(TAG, "buildAppOriginRule pkg ========== " + pkg + ", originRule：" + originRuleString);
                        // 创建entiry并且加入列表
                        AppRuleEntity ruleEntry = new AppRuleEntity(pkg, originRuleString, rule);
                        appRuleList.add(ruleEntry);
                        Log.d(TAG, "parseSaveAppRules: appRuleList = " + appRuleList + "  , ruleEntiry = " + ruleEntry);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "parseSaveAppRules: ", e);
                }
            }

            // Entities are saved only when there are some, but the restore below always runs. A
            // present but empty array therefore restores every stored package.
            if (appRuleList.size() > 0) {
                // 保存数据库
                NotiDbHelper.getInstance(context).saveAppRules(1, appRuleList);
            }
            // 恢复
            resetRemovedApps(appRemotePkgList);
        }
    }

    /**
     * Expects {"noti_channel_rule":[{"pkg":..,"rules":[{"ch":..,"rule":..}]}]}. A rule is applied
     * only when the uid is positive and the service returns the channel. Every channel entry is
     * still recorded in the remote list and saved, so channels that do not exist yet are kept and
     * are not restored.
     */
    public void parseChannelRules(String remoteJsonString) {
        if (remoteJsonString == null) {
            Log.d(TAG, "parseSaveChannelRules: Input string is null");
            return;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(remoteJsonString);
        } catch (JSONException e) {
            Log.d(TAG, "parseSaveChannelRules: ", e);
            return;
        }
        // 存入channel云控区域和恢复的判断在此
        JSONArray channelJsonList = jsonObject.optJSONArray("noti_channel_rule");
        if (channelJsonList != null) {
            List<ChannelRuleEntity> channelRuleList = new ArrayList<>();
            List<String> channelRemotePkgList = new ArrayList<>();

            for (int i = 0; i < channelJsonList.length(); i++) {
                try {
                    JSONObject channelRulesJson = (JSONObject) channelJsonList.get(i);
                    String appPkg = channelRulesJson.optString("pkg");
                    JSONArray channelList = channelRulesJson.optJSONArray("rules");
                    if (channelList != null) {
                        for (int j = 0; j < channelList.length(); j++) {
                            JSONObject channelRuleJson = (JSONObject) channelList.get(j);
                            String channelId = channelRuleJson.optString("ch");
                            String ruleStr = channelRuleJson.optString("rule");
                            Log.d(TAG, "parseSaveChannelRules: pkg = " + appPkg + " , channelId= " + channelId);
                            int uid = PackageUtils.getUid(context, appPkg);
                            NotificationChannel channel = null;
                            if (uid > 0) {
                                try {
                                    channel = notificationService.getNotificationChannelForPackage(appPkg, uid, channelId, null, true);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "parseSaveChannelRules channelId = " + channelId + ", channel !!! = " + channel);
                                }
                                if (channel != null) {
                                    execChannelRule(appPkg, ruleStr, channel, uid);
                                }

                            }
                            Log.d(TAG, "buildChannelOriginRule pkg ========== " + appPkg + ", channelId =" + channelId);
                            // The "##" separator is the one that extractPackageName and
                            // extractChannelId split on.
                            String channelTableId = appPkg + "##" + channelId;
                            channelRemotePkgList.add(channelTableId);
                            ChannelRuleEntity ruleEntry = new ChannelRuleEntity(channelTableId, ruleStr);
                            channelRuleList.add(ruleEntry);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "parseSaveChannelRules: ", e);
                }
            }
            Log.d(TAG, "parseSaveChannelRules: channelRuleList = " + channelRuleList);
            // As in parseAppRules, an empty "noti_channel_rule" array saves nothing and restores
            // every stored channel.
            if (channelRuleList.size() > 0) {
                // 保存数据库
                NotiDbHelper.getInstance(context).saveChannelRules(channelRuleList);
            }
            Log.d(TAG, "parseSaveChannelRules: 开始执行恢复操作");
            // 恢复
            resetRemovedChannels(channelRemotePkgList);
        }
    }

    /**
     * Order matters: context and the binder are set first, because the listeners, the observer and
     * the background task all use them. The background task loads user edits before the one-time
     * built-in lists. The receiver is registered with LocalBroadcastManager, so it gets intents
     * that this process sends through that manager.
     */
    @Override
    public void onServiceCreate(Context cxt) {
        super.onServiceCreate(cxt);
        Log.d(TAG, "NotiCenterManager12 onServiceCreate: ======= start");
        context = cxt;
        String lowName = Context.NOTIFICATION_SERVICE;
        // ServiceManager.getService returns the raw notification binder, and Stub.asInterface
        // wraps it so the hidden INotificationManager methods can be called.
        notificationService = INotificationManager.Stub.asInterface(ServiceManager.getService(lowName));

        // 通知中心
        RemoteConfigGetter.registerListener("os_noti_permission_os13", (k, v) -> handleAppRuleConfig(k, v));
        RemoteConfigGetter.registerListener("os_noti_permission_ch_os13", (k, v) -> handleChannelRuleConfig(k, v));
        // 注册 Uri 监听（只注册一次）
        if (!observerRegistered) {
            registerChannelObserver();
            observerRegistered = true;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadChannelFlags();
                migrateLocalListsOnce();
            }
        });

        // 监听新安装的应用,做恢复
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        LocalBroadcastManager.getInstance(cxt).registerReceiver(new PackageInstallReceiver(), packageFilter);
    }

    /**
     * Replays a saved origin string through applyRuleItem, so items the user has edited stay as
     * the user set them. An empty rule does nothing.
     */
    public void execAppOriginRule(String pkg, String rule, int uid) {
        Log.d(TAG, "execAppNotiOriginRule: " + "originRule = " + rule);
        if (rule.length() < 1) {
            return;
        }
        String trimmed = rule.replace(" ", "");
        // Spaces are removed, then the last character is dropped: "swh=1, badge=0;" becomes
        // "swh=1,badge=0;", then "swh=1,badge=0", which splits into two items.
        String rule_ = trimmed.isEmpty() ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        if (rule_ != null) {
            String[] eachRuleStr = rule_.split(",");

            boolean enableFinal = false;

            for (String anEachRuleStr : eachRuleStr) {
                // 解析规则中的字段名称和字段值
                String index = ChannelRuleApplier.getRuleName(anEachRuleStr);
                String value = ChannelRuleApplier.getRuleValue(anEachRuleStr);
                Log.i(TAG, "exeAppNotiOriRule pkg:" + pkg + ", fun:" + anEachRuleStr + ", finalSwitch:" + value);

                // Only the values "0" and "1" are applied; any other value skips the item.
                if ("0".equals(value)) {
                    enableFinal = false;
                } else if ("1".equals(value)) {
                    enableFinal = true;
                } else {
                    continue;
                }

                // The "pkg@@" prefix forms the app-level key that isUserEdited matches against the
                // flag cache.
                applyRuleItem(pkg, enableFinal, uid, pkg + "@@", index);
            }
        }
    }

    /**
     * application rule
     */
    public void execAppRule(String pkg, String rule, int uid) {
        // Parses the remote rule exactly as execAppOriginRule does. It is called from
        // parseAppRules for installed packages and from PackageInstallReceiver after an install.
        Log.d(TAG, "exeAppPrivoVan: " + "rule = " + rule);
        if (rule.length() < 1) {
            return;
        }
        String trimmed = rule.replace(" ", "");
        String rule_ = trimmed.isEmpty() ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        if (rule_ != null) {
            String[] eachRuleStr = rule_.split(",");

            boolean enableFinal = false;

            for (String item : eachRuleStr) {
                // 解析规则中的字段名称和字段值
                String index = ChannelRuleApplier.getRuleName(item);
                String value = ChannelRuleApplier.getRuleValue(item);
                Log.i(TAG, "exePrivoVan pkg:" + pkg + ", item:" + item + ", switchState:" + value);

                if ("0".equals(value)) {
                    enableFinal = false;
                } else if ("1".equals(value)) {
                    enableFinal = true;
                } else {
                    continue;
                }

                applyRuleItem(pkg, enableFinal, uid, pkg + "@@", index);
            }
        }
    }

    /**
     * channel : executes the origin rule as original state
     * @param pkg package
     * @param originRule origin rule
     * @param channel channel
     * @param uid user id
     */
    public void execChannelOriginRule(String pkg, String originRule, NotificationChannel channel, int uid) {
        // Each parsed item changes the given channel object through ChannelRuleApplier, which is
        // then written back to the service. The key passed on has the form "pkg##channelId##".
        Log.d(TAG, "exeChannelNotiOriRule: rule = " + originRule + " , channel = " + channel);
        if (channel == null) {
            return;
        }
        if (originRule.length() < 1) {
            return;
        }
        String trimmed = originRule.replace(" ", "");
        String rule_ = trimmed.isEmpty() ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        if (rule_ != null) {
            String[] eachRuleStr = rule_.split(",");

            boolean enableFinal = false;
            for (String item : eachRuleStr) {
                // 解析规则中的字段名称和字段值
                String index = ChannelRuleApplier.getRuleName(item);
                String value = ChannelRuleApplier.getRuleValue(item);
                Log.i(TAG, "exePrivoVan pkg:" + pkg + ", itemSwitch:" + item + ", switchState:" + value);
                if ("0".equals(value)) {
                    enableFinal = false;
                } else if ("1".equals(value)) {
                    enableFinal = true;
                } else {
                    continue;
                }
                String pkgChannelId = pkg + "##" + channel.getId() + "##";
                Log.d(TAG, "exeChannelPrivoVan: pkgChannelId = " + pkgChannelId);
                ChannelRuleApplier.applyChannelRule(pkg, enableFinal, uid, channel, pkgChannelId, index);
                try {
                    // The update runs after every item, so a rule with three valid items makes
                    // three binder calls. Each call sends the channel with all changes made so
                    // far.
                    notificationService.updateNotificationChannelForPackage(pkg, uid, channel);
                } catch (RemoteException e) {
                    Log.d(TAG, "exeChannelPrivoVan update: e = " + e);
                }
            }
        }
    }

    /**
     * channel rule ， executes item rule
     */
    public void execChannelRule(String pkg, String rule, NotificationChannel channel, int uid) {
        // The same steps as execChannelOriginRule, used for remote rules from parseChannelRules.
        // Update failures are logged at error level here.
        if (channel == null) {
            return;
        }

        Log.d(TAG, "exeChannelPrivoVan: uid = " + uid + ", rule = " + rule);
        Log.d(TAG, "exeChannelPrivoVan: channel = " + channel);

        if (rule.length() < 1) {
            return;
        }
        String trimmed = rule.replace(" ", "");
        String rule_ = trimmed.isEmpty() ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        if (rule_ != null) {
            String[] eachRuleStr = rule_.split(",");

            boolean enableFinal = false;
            for (String item : eachRuleStr) {
                // 解析规则中的字段名称和字段值
                String index = ChannelRuleApplier.getRuleName(item);
                String value = ChannelRuleApplier.getRuleValue(item);
                Log.i(TAG, "exePrivoVan pkg:" + pkg + ", itemSwitch:" + item + ", switchState:" + value);

                if ("0".equals(value)) {
                    enableFinal = false;
                } else if ("1".equals(value)) {
                    enableFinal = true;
                } else {
                    continue;
                }

                // Built from the channel's own id, not from the stored table id, and ends with
                // "##" so the edit key can be appended.
                String pkgChannelId = pkg + "##" + channel.getId() + "##";
                Log.d(TAG, "exeChannelPrivoVan: pkgChannelId = " + pkgChannelId);
                ChannelRuleApplier.applyChannelRule(pkg, enableFinal, uid, channel, pkgChannelId, index);
                try {
                    notificationService.updateNotificationChannelForPackage(pkg, uid, channel);
                } catch (RemoteException e) {
                    Log.e(TAG, "exeChannelPrivoVan update: e = " + e);
                }
            }
        }
    }

    /**
     * Only the first matching row is checked. A listed package means banners are off and gives
     * false; no row or a null cursor gives true. setBannerEnabled writes the list with the same
     * meaning.
     */
    public boolean isBannerEnabled(String appPkg) {
        Cursor cur = null;
        try {
            Uri uri = Uri.parse("content://com.transsion.noticenter.FloatProvider/floatlist");
            cur = context.getContentResolver().query(uri, null, "pkg=?", new String[]{appPkg}, null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    String packageInfo = cur.getString(cur.getColumnIndex("pkg"));
                    if (appPkg.equalsIgnoreCase(packageInfo)) {
                        Log.d(TAG, "getSuspendNoticeStatus: close");
                        return false;
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return true;
    }

    /**
     * Replays the stored remote app rule for a newly added package, which covers rules that
     * arrived while it was not installed.
     */
    private class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri == null) return;
                // For the data URI "package:com.a" the scheme-specific part is "com.a".
                String installedPkg = uri.getSchemeSpecificPart();
                Log.d(TAG, "onReceive: 监听到安装了 ： " + installedPkg);

                // Reads the saved "remote" column of type-1 rows, using the receiver's Context; if
                // several rows match, the last one wins. With no row the rule stays "" and
                // execAppRule returns at once.
                Cursor tpmsAppColumn = NotiDbHelper.getInstance(context)
                        .queryByType(1, null, "pkg=?", new String[]{installedPkg});
                String remoteRule = "";
                try {
                    while (tpmsAppColumn != null && tpmsAppColumn.moveToNext()) {
                        remoteRule = tpmsAppColumn.getString(tpmsAppColumn.getColumnIndex("remote"));
                        Log.d(TAG, "onReceive: 新安装的包名，数据库对它保存的远程指令是： " + remoteRule);
                    }
                    int uid = PackageUtils.getUid(NotiCenterManager2.this.context, installedPkg);
                    // A uid of -1 is taken to mean the package could not be resolved, and nothing
                    // is applied.
                    if(uid != -1) {
                        execAppRule(installedPkg, remoteRule, uid);
                    }
                } finally {
                    if (tpmsAppColumn != null) {
                        tpmsAppColumn.close();
                    }
                }

            }
        }
    }
}
