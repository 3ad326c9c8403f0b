/*
 * Keeps the lock-screen notification allowed list (table 3) in step with package installs, updates
 * and removals. onReceive refreshes the database helper and the two feature switches on every
 * broadcast, then dispatches by action. An added package is put on the allowed list. A fully
 * removed one is deleted from it and may trigger a change notice for the pop tables. A replaced
 * one may be deleted again, based on state recorded during the add. Separately, a newly added
 * demo-mode app is disabled when its hide feature is on and the device is not in demo mode.
 */
package com.transsion.lockscreen.noti;

import app.garravex.GarraVexManager;
import app.garravex.PopDatabaseHelper;
import app.device.info.ComponentCompat;
import app.device.info.DeviceInfo;
import settings.LockNotifySwitchManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppInstallReceiver extends BroadcastReceiver {

    private boolean garraVexEnabled;
    private boolean lockNotifyEnabled;
    private PopDatabaseHelper dbHelper;
    /**
     * Holds the recordTempPkg result per package. It is true when the allowed list held exactly
     * one row for the package just before the add, or when that query failed. It is cleared on
     * each add, so it keeps only the latest package, and replace handling works only if the add
     * reached this same instance.
     */
    private Map<String, Boolean> pkgTempRecords = new ArrayMap<>();
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        // Package broadcasts carry a package: URI, so the scheme-specific part is the package
        // name.
        String pkg = intent.getData().getSchemeSpecificPart();
        dbHelper = PopDatabaseHelper.getInstance(this.context);
        garraVexEnabled = GarraVexManager.getInstance(this.context).isEnabled();
        lockNotifyEnabled = LockNotifySwitchManager.getInstance(this.context).isSwitchOn();
        Log.d("os_lock_noti_receive", "onReceive: " + "action = " + action
                + ", pkg = " + pkg + "garraVexSwitch = " + garraVexEnabled + ", lockNotifySwitch = " + lockNotifyEnabled);
        // Only these three actions are handled. During an update the platform sends ADDED and then
        // REPLACED for the same package, which lets replacePackage read the record made by
        // addPackage.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                addPackage(pkg);
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                removePackage(pkg);
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                replacePackage(pkg);
        }

        // Runs after the dispatch. An IllegalArgumentException for a package that is not installed
        // is only logged.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && DeviceInfo.isDemoAppHideEnabled()
                && "com.transsion.demomode".equals(pkg) && !DeviceInfo.isDemoMode(this.context)) {
            try {
                Log.d("os_lock_noti_receive", "onReceive demomode: " + "TriggerHide");
                this.context.getPackageManager().setApplicationEnabledSetting("com.transsion.demomode",
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            } catch (IllegalArgumentException e) {
                Log.w("os_lock_noti_receive", "demomodeAppDisable: pkg not fount, e = " + e.getMessage());
            }
        }
    }

    /**
     * The record is taken before the insert, so it reflects the allowed list as it stood before
     * this install.
     */
    private void addPackage(String pkg) {
        pkgTempRecords.clear();
        recordTempPkg(pkg);
        NotifyConfigManager.NotifyEntry notifyEntry = new NotifyConfigManager.NotifyEntry();
        notifyEntry.packageName = pkg;
        notifyEntry.channel = "";
        List<NotifyConfigManager.NotifyEntry> notifyEntryList = new ArrayList<>(1);
        notifyEntryList.add(notifyEntry);
        // 3: allowed list
        NotifySettingsDbHelper.getInstance(context).setNotificationData(3,
                notifyEntryList);
        Log.i("os_lock_noti_receive", "onReceive: add pkg = " + pkg + " to allowed list");
        // When the SDK threshold and switch allow it, the pop-table lookups below only log and
        // change nothing.
        if (ComponentCompat.sdkVersion >= 302124 &&
                garraVexEnabled) {
            // 1: pop block table, 4: pop filter table
            Log.d("os_lock_pop_receive", "actionAdded: pkg = " + pkg +
                    ", inPopBlockDb = " + isPkgInDb(pkg, 1) +
                    ", inPopFilterDb = " + isPkgInDb(pkg, 4) +
                    ", no do!!!");
        }
    }

    private void removePackage(String pkg) {
        NotifySettingsDbHelper.getInstance(context).deleteData(3,
                new String[]{pkg});
        Log.i("os_lock_noti_receive", "onReceive: remove pkg = " + pkg + " for allowed list");
        handlePopRemoved(pkg);
    }

    /**
     * Deletes the package from the allowed list when the add recorded false, meaning it did not
     * have exactly one row beforehand. For a package with no earlier row, the add inserted one and
     * this removes it again, so an update does not newly allow it. A null record, when no add was
     * seen, leaves the list unchanged.
     */
    private void replacePackage(String pkg) {
        Boolean isSinglePkg = pkgTempRecords.get(pkg);
        Log.i("os_lock_noti_receive", "onReceive: replace pkg = " + pkg + ", isInAllowDb = " + isSinglePkg);
        if (isSinglePkg != null && !isSinglePkg) {
            NotifySettingsDbHelper.getInstance(context).deleteData(3,
                    new String[]{pkg});
            Log.e("os_lock_noti_receive", "onReceive: replace delete pkg = " + pkg);
        }
    }

    /**
     * Scans the rows matching pkg=? in the given pop table and compares names exactly. Any
     * exception, including a missing pkg column, yields false. The cursor is always closed.
     */
    private boolean isPkgInDb(String pkg, int flag) {
        boolean isInPkgDb = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper.queryPopData(flag, "pkg=?",
                    new String[]{pkg},
                    null, null);
            while (cursor != null && cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("pkg"));
                if (pkg.equals(packageName)) {
                    isInPkgDb = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("os_lock_pop_receive", "isInDbForPopUninstall: e = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isInPkgDb;
    }

    /**
     * A null cursor or a failed query leaves the default true, so replacePackage later keeps the
     * entry. A count of 0, or more than 1, records false.
     */
    private void recordTempPkg(String removedPkg) {
        boolean isSinglePkg = true;
        Cursor cursor = null;
        try {
            cursor = NotifySettingsDbHelper.getInstance(context).queryNotificationData(3, "pkg=?",
                    new String[]{removedPkg},
                    null, null);
            if (cursor != null && cursor.getCount() != 1) {
                isSinglePkg = false;
            }
        } catch (Exception e) {
            Log.e("os_lock_pop_receive", "tempRecordPkg: e = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        pkgTempRecords.put(removedPkg, isSinglePkg);
    }

    /**
     * Acts only when the SDK version threshold is met and the feature switch is on. A single
     * change notice is sent if the package is in either pop table.
     */
    private void handlePopRemoved(String removedPkg) {
        if (ComponentCompat.sdkVersion < 302124 ||
                !garraVexEnabled) {
            return;
        }
        boolean inPopBlockDb = isPkgInDb(removedPkg, 1);
        boolean inPopFilterDb = isPkgInDb(removedPkg, 4);
        Log.d("os_lock_pop_receive", "actionRemoved: pkg = " + removedPkg +
                ", inPopBlockDb = " + inPopBlockDb +
                ", inPopFilterDb = " + inPopFilterDb);
        if (inPopBlockDb || inPopFilterDb) {
            GarraVexManager.getInstance(context).notifyChange(3);
        }
    }

}
