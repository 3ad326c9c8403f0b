/*
 * Sets up the lock-screen notification service when a context is attached. It registers the
 * cloud-config listener and a local package-change receiver, once each per instance. If the switch
 * read by LockNotifySwitchManager is on and the "sp_lock_screen_noti_init" flag is still 0, it
 * seeds the allowed table (type 3) with every installed package and the no-icon table (type 5)
 * from a bundled asset. Seeding runs on BackgroundExecutor and then sets the flag to 1, so later
 * attaches skip it until NotifyConfigManager resets the flag to 0 on a remote disable.
 * onMainProcessReboot re-sends change notifications so observers re-read the tables.
 */
package com.transsion.lockscreen.noti;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteContextListener;

import app.device.info.BackgroundExecutor;

import settings.LockNotifySwitchManager;

/**
 * 监听服务的入口
 *
 */
public class LockScreenNotifyManager extends RemoteContextListener {
    /**
     * Created on the first getInstance call and reused afterwards; attachContext supplies its
     * context.
     */
    private static LockScreenNotifyManager instance;
    private Context context;
    /**
     * Guard flags so that repeated attachContext calls register the cloud listener and the package
     * receiver only once per instance.
     */
    private boolean observerRegistered;
    private boolean packageReceiverRegistered;

    public static LockScreenNotifyManager getInstance() {
        if (instance == null) {
            instance = new LockScreenNotifyManager();
        }
        return instance;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
        SharedPreferences lockSp = context.getSharedPreferences("sp_lock_screen", Context.MODE_PRIVATE);
        // A value of 0 means the allowed list has not been seeded yet or was reset by a remote
        // disable; 1 means seeding finished.
        int noi_init = lockSp.getInt("sp_lock_screen_noti_init", 0);

        if (!observerRegistered) {
            NotifyConfigManager.getInstance(this.context).registerDataObserver();
            observerRegistered = true;
        }

        //package receiver
        if (!packageReceiverRegistered) {
            registerPackageReceiver();
            packageReceiverRegistered = true;
        }

        // Registration above has already happened when the switch is off, so remote config keeps
        // arriving, but seeding is skipped and the flag stays as it was.
        if (!LockNotifySwitchManager.getInstance(this.context).isSwitchOn()) {
            Log.e("os_lock_noti_NotifyManager", "onServiceCreate: the os_lck_noti_sw CLOSE, but listen sw !!! ");
            return;
        }
        if (noi_init == 0) {
            saveAllAppsToAllowedDb();
        }
    }

    /**
     * 重新notifyChanged
     * */
    public void onMainProcessReboot(Context context) {
        Log.d("os_lock_noti_NotifyManager", "mainProcessReboot");
        notifySystemUiObservers(context);
    }


    /**
     * Only types 1, 3, 4 and 5 have URIs in NotifySettingsDbHelper.notifyChange, so type 2 is not
     * sent.
     */
    private void notifySystemUiObservers(Context context) {
        // DENIED_URI
        NotifySettingsDbHelper.getInstance(context).notifyChange(1, "LockScreenNotifyManager - oberverSystemUI");
        // ALLOWED_URI
        NotifySettingsDbHelper.getInstance(context).notifyChange(3, "LockScreenNotifyManager - oberverSystemUI");
        // CFG_LEVEL_URI
        NotifySettingsDbHelper.getInstance(context).notifyChange(4, "LockScreenNotifyManager - oberverSystemUI");
        // NO_ICON_URI
        NotifySettingsDbHelper.getInstance(context).notifyChange(5, "LockScreenNotifyManager - oberverSystemUI");
    }

    /**
     * 安装应用等添加广播接收Receiver
     * */
    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        // Registered with LocalBroadcastManager, so only intents sent through that same local
        // manager in this process reach AppInstallReceiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new AppInstallReceiver(), intentFilter);
    }

    public void saveAllAppsToAllowedDb() {
        // The package scan and the DB writes run off the caller's thread; this method logs and
        // returns before that work finishes.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each installed package becomes one entry with an empty channel and zero level
                // and flag; the channel is "" because SQLiteStatement.bindString rejects null.
                List<PackageInfo> installAppList = context.getPackageManager().getInstalledPackages(0);
                List<NotifyConfigManager.NotifyEntry> allInsatllList = new ArrayList<>(installAppList.size());
                for (PackageInfo packageInfo : installAppList) {
                    String pkg = packageInfo.packageName;
                    NotifyConfigManager.NotifyEntry entry = new NotifyConfigManager.NotifyEntry();
                    entry.packageName = pkg;
                    entry.channel = "";
                    allInsatllList.add(entry);
                }
                Log.d("os_lock_noti_NotifyManager","saveLocalDefaultWhiteToDb: installAppList size = " + installAppList.size() + ", allInsatllList to (allowList) size = " + allInsatllList.size());

                //allInsatallList key表示包名, value表示通知渠道
                NotifySettingsDbHelper.getInstance(context).setNotificationData(
                        3, allInsatllList);
                // Runs before the flag is written, so if the process dies midway the flag stays 0
                // and seeding repeats on the next attach; INSERT OR REPLACE keeps a repeated seed
                // from duplicating rows.
                saveLockNoIconWhiteToDb();

                // allowList 已经更新成The latest version
                context.getSharedPreferences("sp_lock_screen", Context.MODE_PRIVATE).edit().putInt("sp_lock_screen_noti_init", 1).apply();
            }
        });
        Log.i("os_lock_noti_NotifyManager", "saveAllAppsToAllowedDb");
    }

    private void saveLockNoIconWhiteToDb() {
        // Each asset line becomes a package name as-is, blank lines included; a missing asset
        // yields an empty list, and setNotificationData then writes nothing.
        List<String> noIconPkgs = readWhiteListFromAssets("screen_noti_no_icon_white.txt");
        List<NotifyConfigManager.NotifyEntry> noIconEntries = new ArrayList<>(noIconPkgs.size());
        for (String pkg : noIconPkgs) {
            NotifyConfigManager.NotifyEntry entry = new NotifyConfigManager.NotifyEntry();
            entry.packageName = pkg;
            entry.channel = "";
            noIconEntries.add(entry);
        }
        Log.i("os_lock_noti_NotifyManager","saveLockNoIconWhiteToDb: local noicon (allowList) size = " + noIconPkgs.size());
        NotifySettingsDbHelper.getInstance(this.context).setNotificationData(5, noIconEntries);
    }

    /**
     * Returns whatever lines were read before any failure; errors are logged, not thrown, and the
     * reader is closed in finally.
     */
    private List<String> readWhiteListFromAssets(String fileName) {
        BufferedReader bf = null;
        List<String> list = new ArrayList<String>();
        try {
            bf = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                list.add(line);
            }

        } catch (Exception e) {
            Log.e("os_lock_noti_NotifyManager", "getDefaultWhiteFromFile: e = " + e.toString());
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

}
