package com.transsion.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.lockscreen.noti.LockScreenNotifyManager;
import com.transsion.lockscreen.noti.NotificationCfgProvider;
import com.transsion.lockscreen.noti.NotifySettingsDbHelper;
import com.transsion.lockscreen.noti.NotifyConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static testsupport.Statics.waitFor;

import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockScreenNotifyTest {
    private static final String BASE = "content://com.transsion.locknotification.NotificationCfgProvider/";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Statics.reset(NotifySettingsDbHelper.class, "instance");
        Statics.reset(LockScreenNotifyManager.class, "instance");
        Statics.reset(NotifyConfigManager.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        Robolectric.setupContentProvider(NotificationCfgProvider.class, "com.transsion.locknotification.NotificationCfgProvider");
    }

    private List<String> pkgs(String path) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(c.getString(c.getColumnIndex("pkg")));
        }
        return out;
    }

    private String config(String path) {
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
        }
    }

    private void installed(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void providerAnswersEachPathAndInsertsAndDeletes() {
        Bundle allow = new Bundle();
        allow.putStringArray("allow", new String[]{"com.a", "com.b"});
        resolver.insert(Uri.parse(BASE + "allowedlist"), new ContentValues(), allow);
        Bundle def = new Bundle();
        def.putStringArray("default", new String[]{"com.d"});
        resolver.insert(Uri.parse(BASE + "defaultlist"), new ContentValues(), def);
        ContentValues edit = new ContentValues();
        edit.put("edit", 1);
        resolver.insert(Uri.parse(BASE + "edit"), edit, new Bundle());

        assertEquals(List.of("com.a", "com.b"), pkgs("allowedlist"));
        assertEquals(List.of("com.d"), pkgs("defaultlist"));
        assertEquals("1", config("edit"));
        assertTrue(pkgs("deniedlist").isEmpty());
        assertTrue(pkgs("noiconlist").isEmpty());
        assertEquals(null, config("mode"));
        assertEquals(null, config("level"));

        resolver.delete(Uri.parse(BASE + "allowedlist"), "com.a", null);
        assertEquals(List.of("com.b"), pkgs("allowedlist"));
    }

    @Test
    public void managerSeedsAllowedListAndReceiverFollowsInstalls() {
        installed("com.seed");
        LockScreenNotifyManager.getInstance().attachContext(app);
        waitFor(() -> app.getSharedPreferences("sp_lock_screen", 0).getInt("sp_lock_screen_noti_init", 0) == 1);
        assertTrue(pkgs("allowedlist").contains("com.seed"));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fresh")));
        assertTrue(pkgs("allowedlist").contains("com.fresh"));
        // an update keeps a listed app listed, and one the user took off stays off
        resolver.delete(Uri.parse(BASE + "allowedlist"), "com.seed", null);
        for (String pkg : new String[]{"com.fresh", "com.seed"}) {
            lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
            lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
        }
        assertTrue(pkgs("allowedlist").contains("com.fresh"));
        assertFalse(pkgs("allowedlist").contains("com.seed"));
        lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.fresh")));
        assertFalse(pkgs("allowedlist").contains("com.fresh"));
    }

    @Test
    public void configSwitchesOffAndNoIconListFollowsPushes() {
        LockScreenNotifyManager.getInstance().attachContext(app);
        RemoteConfigGetter.onConfigChanged("os_lockscreen_notification", null,
                "{os_lck_noti_sw:{action:enable},os_lck_nt_noicon_list:{action:{noicon_add:\"com.x,com.y\",noicon_del:\"\"}}}");
        waitFor(() -> pkgs("noiconlist").size() == 2);
        RemoteConfigGetter.onConfigChanged("os_lockscreen_notification", null,
                "{os_lck_nt_noicon_list:{action:{noicon_add:\"\",noicon_del:\"com.x\"}}}");
        waitFor(() -> !pkgs("noiconlist").contains("com.x") && pkgs("noiconlist").contains("com.y"));

        app.getSharedPreferences("sp_lock_screen", 0).edit().putInt("sp_lock_screen_noti_init", 1).apply();
        RemoteConfigGetter.onConfigChanged("os_lockscreen_notification", null, "{os_lck_noti_sw:{action:disable}}");
        waitFor(() -> "disable".equals(Settings.Global.getString(resolver, "os_lck_noti_sw")));
        waitFor(() -> app.getSharedPreferences("sp_lock_screen", 0).getInt("sp_lock_screen_noti_init", 1) == 0);
    }
}
