package app.garravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.transsion.lockscreen.pop.GarraVexProvider;
import com.transsion.lockscreen.ui.LockDialogService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.device.info.ComponentCompat;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockScreenPopTest {
    private static final String BASE = "content://com.transsion.garravex.LockScreenPopProvider/";
    private Application app;
    private ContentResolver resolver;
    private final int sdkVersion = ComponentCompat.sdkVersion;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Statics.reset(PopDatabaseHelper.class, "sInstance");
        Statics.reset(GarraVexManager.class, "sInstance");
        Robolectric.setupContentProvider(GarraVexProvider.class, "com.transsion.garravex.LockScreenPopProvider");
        ComponentCompat.sdkVersion = 302124;
    }

    @After
    public void tearDown() {
        ComponentCompat.sdkVersion = sdkVersion;
    }

    private String value(String path, String selection, String arg, String column) {
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, selection, arg == null ? null : new String[]{arg}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private void insert(String path, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) cv.put((String) kv[i], (Integer) kv[i + 1]);
            else cv.put((String) kv[i], (String) kv[i + 1]);
        }
        resolver.insert(Uri.parse(BASE + path), cv, new Bundle());
    }

    @Test
    public void providerInsertsAndQueriesEachTable() {
        insert("app", "pkg", "com.a", "state", "0", "count", 2);
        insert("notip", "pkg", "com.n", "state", "1");
        insert("filter", "pkg", "com.f");
        insert("config", "edit", 1);

        assertEquals("0", value("app", "pkg=?", "com.a", "state"));
        assertEquals("2", value("app", "pkg=?", "com.a", "count"));
        assertEquals("1", value("notip", "pkg=?", "com.n", "state"));
        assertEquals("com.f", value("filter", null, null, "pkg"));
        assertEquals("1", value("config", "name=?", "edit", "value"));
        assertNull(value("block", null, null, "pkg"));
        // an app closed by the user reaches the vendor keyguard filter, with the intercept target
        assertTrue(java.util.Arrays.asList(com.transsion.app.ActivityManager.instance().keyguardFilters.get(false)).contains("com.a"));
    }

    @Test
    public void lockDialogServiceShowsControlForBlockedPackage() {
        PopDatabaseHelper.getInstance(app).setPopData(1, java.util.List.of("com.blocked"));
        Intent intent = new Intent(app, LockDialogService.class)
                .putExtra("android.intent.extra.COMPONENT_NAME", new ComponentName("com.blocked", "com.blocked.Main"));
        Robolectric.buildService(LockDialogService.class, intent).create().startCommand(0, 1);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", value("app", "pkg=?", "com.blocked", "state"));
        assertEquals("1", value("app", "pkg=?", "com.blocked", "count"));
    }

    @Test
    public void notBlockedPackageShowsNothing() {
        Intent intent = new Intent(app, LockDialogService.class)
                .putExtra("android.intent.extra.COMPONENT_NAME", new ComponentName("com.free", "com.free.Main"));
        Robolectric.buildService(LockDialogService.class, intent).create().startCommand(0, 1);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
