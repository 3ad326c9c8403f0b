/*
 * Started service that reacts to a launch request for one component. It reads the package from the
 * start intent and looks it up in the block table through the pop content provider. It then hands
 * a one-element package list to the GarraVex manager with a flag telling whether the package is
 * blocked. onStartCommand drives isInBlockList and queryTable, then applyControl, which stops the
 * service with the remembered start intent.
 */
package com.transsion.lockscreen.ui;

import app.garravex.GarraVexManager;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class LockDialogService extends Service {
    /**
     * Compared by reference to skip a repeated delivery of the same object, and reused by
     * applyControl to stop this service.
     */
    private Intent lastIntent;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("os_lock_pop_DialogService", "onBind: --------------");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("os_lock_pop_DialogService", "onCreate: ---------------=");
    }

    @Override
    public void onDestroy() {
        Log.e("os_lock_pop_DialogService", "onDestroy: --------------");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long l = System.currentTimeMillis();
        ComponentName componentName;
        Log.e("os_lock_pop_DialogService", "onStartCommand: -------------- intent = " + intent + ", is Different Intent = " + !(intent == lastIntent));
        // A null intent, or the same object as last time, is ignored; an equal but distinct Intent
        // is still processed.
        if(intent != null && intent != lastIntent) {
            lastIntent = intent;
            // The key is Intent.EXTRA_COMPONENT_NAME; a missing extra skips the check.
            componentName = intent.getParcelableExtra("android.intent.extra.COMPONENT_NAME");
            if(componentName != null) {
                this.checkPackageAndShow(componentName.getPackageName());
            }
        }

        Log.e("os_lock_pop_DialogService", "onStartCommand init time: " + (System.currentTimeMillis() - l));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isInBlockList(String pkg) {
        Cursor cursor = null;
        try {
             // The selection already narrows rows to pkg, but each row is still compared, so only
             // an exactly equal string counts.
             cursor = queryTable(1, pkg);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String value = cursor.getString(cursor.getColumnIndex("pkg"));
                    if (pkg.equals(value)) {
                        return true;
                    }
                }
            }
        } catch(Exception e) {
            // Any failure, including a missing pkg column (index -1 makes getString throw), is
            // logged and read as not blocked.
            Log.e("os_lock_pop_DialogService", "GarraVexActivityDialog isInBlockList: e = " + e.toString());
        } finally {
            // Closed on every path, including the early return from inside the loop.
            if(cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    private boolean isSystemApp(String pkg) {
        boolean result = false;
        ApplicationInfo appInfo = null;
        try {
            // MATCH_UNINSTALLED_PACKAGES also finds packages uninstalled with their data kept; an
            // unknown package throws NameNotFoundException, leaving appInfo null and the result
            // false.
            appInfo = this.getPackageManager().getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(appInfo != null) {
            if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result = true;
            }
        }

        return result;
    }


    private void applyControl(List<String> pkgList, boolean flag, String who) {
        GarraVexManager.getInstance(this).showControl(pkgList, flag, who);
        // stopService matches by component, so the stored start intent stops this service once the
        // request is handed off.
        stopService(lastIntent);
    }

    private void checkPackageAndShow(String pkg) {
        boolean isBlockList = isInBlockList(pkg);
        boolean isSystemApp = isSystemApp(pkg);
        // Example: pkg "a.b" found in the block table gives showControl([a.b], true,
        // "LockDialogService-inBlockList"); otherwise the flag is false.
        List<String> pkgList = new ArrayList<>(1);
        pkgList.add(pkg);
        Log.i("os_lock_pop_DialogService", "showGarraVexControl: pkg ===" + pkg + ", inBlockList = " + isBlockList + ", isSystemApp = " + isSystemApp);
        if(!isBlockList) {
            Log.d("os_lock_pop_DialogService", "showGarraVexControl: 不在 inBlockList  ----- ");
            applyControl(pkgList, false, "LockDialogService-Not-inBlockList");
        } else {
            Log.d("os_lock_pop_DialogService", "showGarraVexControl: 在 inBlockList");
            applyControl(pkgList, true, "LockDialogService-inBlockList");
        }
    }


    /**
     * 查询相应 表 中的数据
     */
    public Cursor queryTable(int type, String pkg) {
        Cursor cursor = null;
        // A null or empty pkg returns null without touching the resolver.
        if (TextUtils.isEmpty(pkg) || pkg == null) {
            return cursor;
        } else {
            ContentResolver cResolver = getContentResolver();
            // Type codes match the provider's URI codes (1 block, 2 app, 3 notip, 4 filter); any
            // other type, such as 5, leaves the cursor null. The caller must close the returned
            // cursor.
            switch (type) {
                case 2:
                    cursor = cResolver.query(Uri.parse("content://com.transsion.garravex.LockScreenPopProvider/app"), null, "pkg=?", new String[]{pkg}, null);
                    break;
                case 3:
                    cursor = cResolver.query(Uri.parse("content://com.transsion.garravex.LockScreenPopProvider/notip"), null, "pkg=?", new String[]{pkg}, null);
                    break;
                case 4:
                    cursor = cResolver.query(Uri.parse("content://com.transsion.garravex.LockScreenPopProvider/filter"), null, "pkg=?", new String[]{pkg}, null);
                    break;
                case 1:
                    cursor = cResolver.query(Uri.parse("content://com.transsion.garravex.LockScreenPopProvider/block"), null, "pkg=?", new String[]{pkg}, null);
                    break;
            }
        }
        return cursor;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }
}
