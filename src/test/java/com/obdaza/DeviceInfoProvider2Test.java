package com.obdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;

import com.obdaza.cloudControl.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.info.KeyUtil;
import app.store.FileStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoProvider2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri uri = Uri.parse("content://com.obdaza.DeviceInfoProvider2/");

    @Test
    public void gardeVanIdGoesOnlyToTheAppWhoseIdPackageAndSignatureMatch() {
        Keys.set();
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        caller.signingInfo = new SigningInfo();
        shadowOf(caller.signingInfo).setSignatures(new Signature[]{new Signature("0a0b0c0d")});
        shadowOf(app.getPackageManager()).installPackage(caller);
        String sign = KeyUtil.getSignature(app, "com.example.caller", "MD5");
        assertNotNull(sign);
        DeviceInfoProvider2 provider = Robolectric.setupContentProvider(DeviceInfoProvider2.class, "com.obdaza.DeviceInfoProvider2");
        shadowOf(provider).setCallingPackage("com.example.caller");

        // No id stored yet: nothing, and the id job is due on the next pass.
        app.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE).edit()
                .putLong("time_key_of_tpms_id_update", System.currentTimeMillis()).commit();
        assertNull(provider.query(uri, null, null, new String[]{"app-1"}, null));
        assertFalse(app.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE)
                .contains("time_key_of_tpms_id_update"));

        new FileStore(app, "TPMS_ID").write("{\"beIds\":[{\"beId\":\"be-9\",\"appId\":\"app-1\",\"deviceUniqueId\":\"u-9\","
                + "\"appItems\":[{\"pkgName\":\"com.example.caller\",\"secretKey\":\"" + sign + "\"}]}]}");
        try (Cursor c = provider.query(uri, null, null, new String[]{"app-1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("be-9", c.getString(0));
            assertEquals("u-9", c.getString(1));
        }
        assertNull(provider.query(uri, null, null, new String[]{"app-2"}, null));
        shadowOf(provider).setCallingPackage("com.example.other");
        assertNull(provider.query(uri, null, null, new String[]{"app-1"}, null));
    }
}
