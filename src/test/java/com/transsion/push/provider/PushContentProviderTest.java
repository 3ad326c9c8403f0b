package com.transsion.push.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.transsion.push.PushManager;
import com.transsion.push.config.PushRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushContentProviderTest {
    private static final String AUTH = "content://com.transsion.tpush.tpms.PushContentProvider/";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PushManager.getInstance().init(app);
        Robolectric.setupContentProvider(PushContentProvider.class, "com.transsion.tpush.tpms.PushContentProvider");
        resolver = app.getContentResolver();
    }

    private int countActive(String pkg) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("push_provider.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select * from active where pkg = ?", new String[]{pkg})) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private int[] config(String pkg) {
        try (Cursor c = resolver.query(Uri.parse(AUTH + "config"), new String[]{pkg}, null, null, null)) {
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1)};
        }
    }

    @Test
    public void configActiveAndSelfDestroy() {
        app.getSharedPreferences(PushRepository.SP_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("destroy_app_ids", Collections.singleton("com.gone")).apply();
        assertEquals(1, config("com.live")[0]);
        assertEquals(86400, config("com.live")[1]);
        assertEquals(2, config("com.gone")[0]);
        assertNull(resolver.query(Uri.parse(AUTH + "active"), null, null, null, null));

        ContentValues values = new ContentValues();
        values.put("pkg", "com.client");
        values.put("appId", "10");
        values.put("token", "t1");
        resolver.update(Uri.parse(AUTH + "active"), values, null, null);
        values.put("token", "t2");
        resolver.update(Uri.parse(AUTH + "active"), values, null, null);
        assertEquals(1, countActive("com.client"));
        assertEquals(1, resolver.delete(Uri.parse(AUTH + "active"), "pkg = ?", new String[]{"com.client"}));
        assertEquals(0, countActive("com.client"));

        resolver.update(Uri.parse(AUTH + "active"), values, null, null);
        app.getSharedPreferences(PushRepository.SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("system_channel_destroy", true).apply();
        assertNull(resolver.query(Uri.parse(AUTH + "config"), new String[]{"com.live"}, null, null, null));
        assertEquals(-1, resolver.update(Uri.parse(AUTH + "active"), values, null, null));
        assertEquals(-1, resolver.delete(Uri.parse(AUTH + "active"), "pkg = ?", new String[]{"com.client"}));
        assertEquals(1, countActive("com.client"));
    }
}
