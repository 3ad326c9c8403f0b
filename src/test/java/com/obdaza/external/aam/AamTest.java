package com.obdaza.external.aam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obdaza.cloudControl.RemoteConfigGetter;
import testsupport.Statics;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import app.device.info.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AamTest {
    private static final String PKG = "com.example.aam";
    private static final Uri GET = Uri.parse("content://com.obdaza.AamDataProvider/get/" + PKG);
    private static final Uri SET = Uri.parse("content://com.obdaza.AamDataProvider/set/" + PKG);

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{AamManager.class, AamDbHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // the config loader of an AamManager an earlier test started still listens
        Statics.reset(RemoteConfigGetter.class, "listeners");
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowSystemProperties.override("persist.sys.oobe_country", "NG");
    }

    private static String packageData(String country, int enableCy, int activeCy, String lang, int enableLng, int activeLng) {
        return "{\"packageName\":\"" + PKG + "\",\"configData\":{"
                + "\"countryData\":[{\"country\":\"" + country + "\",\"enable\":" + enableCy + ",\"install\":1,\"active\":" + activeCy + "}],"
                + "\"langData\":[{\"lang\":\"" + lang + "\",\"enable\":" + enableLng + ",\"install\":1,\"active\":" + activeLng + "}]}}";
    }

    private int state() {
        return app.getPackageManager().getApplicationEnabledSetting(PKG);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int active() {
        try (Cursor c = app.getContentResolver().query(GET, null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void defaultFileAndConfigSetStateAndProviderAnswers() throws Exception {
        File defaults = new File(app.getFilesDir(), "aam_default.json");
        try (FileWriter w = new FileWriter(defaults)) {
            w.write("{\"AAM_default_config\":[" + packageData("NG", 0, 1, "default", 1, 1) + "]}");
        }
        ShadowSystemProperties.override("ro.os.aam.path", defaults.getPath());

        // as RemoteManager.onServiceCreate starts it
        AamManager.getInstance(app).attachContext(app);
        waitFor(() -> state() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state());
        // let the load task finish before the update runs beside it on the pool
        waitFor(() -> app.getSharedPreferences("appflyer_config_pref", 0).getBoolean("aam_init", false));
        Thread.sleep(100);

        RemoteConfigGetter.onConfigChanged("com_obdaza_aam_config", null,
                "{\"AAM_remote_config\":[" + packageData("NG", 1, 1, "en_US", 1, 0) + "]}");
        waitFor(() -> state() == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state());

        ContentProvider provider = Robolectric.setupContentProvider(AamDataProvider.class, "com.obdaza.AamDataProvider");
        // country NG active 1, language en_US active 0
        assertEquals(0, active());

        ContentValues values = new ContentValues();
        values.put("active", 1);
        assertEquals(0, app.getContentResolver().update(SET, values, null, null));
        assertEquals(0, active());

        shadowOf(provider).setCallingPackage(PKG);
        assertEquals(1, app.getContentResolver().update(SET, values, null, null));
        assertEquals(1, active());
    }
}
