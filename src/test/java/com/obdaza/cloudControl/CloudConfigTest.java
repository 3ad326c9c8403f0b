package com.obdaza.cloudControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import app.offer.OfferPrefs;
import app.remote2.ConfigUpdateTask;
import app.store.FileStore;
import app.tpms.config.ConfigUpdateService;
import config.LoopbackHttps;
import jobs.Obdaza;
import jobs.SubJob;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** OS remote config: fetch, store, notify, serve; and the polymeric config applied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudConfigTest {
    private Application app;
    private LoopbackHttps cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Keys.set();
        cloud = new LoopbackHttps("cloud.example");
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    static String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Obdaza.getHostUrl().getBytes(), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)));
    }

    private boolean fetch() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] result = new boolean[1];
        new ConfigUpdateTask((SubJob job, boolean success) -> {
            result[0] = success;
            done.countDown();
        }, app).doJob();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private static String answer(String data, boolean encrypted) throws Exception {
        JSONObject answer = new JSONObject().put("status", 200).put("message", "ok")
                .put("data", encrypted ? aes(Cipher.ENCRYPT_MODE, data) : data);
        if (encrypted) {
            answer.put("encryptContent", 1);
        }
        return answer.toString();
    }

    @Test
    public void configUpdateTaskFetchesMergesNotifiesAndServes() throws Exception {
        String path = "/OSFeature/api/config/push";
        cloud.answer(path, answer("{\"upgrade\":\"yes\",\"version\":3,\"list\":["
                + "{\"name\":\"os_a\",\"value\":\"1\"},{\"name\":\"os_b\",\"value\":\"x\"},"
                + "{\"name\":\"com_other_app_k\",\"value\":\"9\"}]}", false));
        cloud.answer(path, answer("{\"upgrade\":\"yes\",\"version\":4,"
                + "\"upgradeList\":[{\"name\":\"os_a\",\"value\":\"2\"}],"
                + "\"removeList\":[{\"name\":\"os_b\"}]}", true));
        cloud.answer(path, answer("{\"upgrade\":\"no\",\"version\":4}", false));
        List<String> seen = new ArrayList<>();
        RemoteConfigGetter.registerListener("os_a", (key, value) -> seen.add(key + "=" + value));

        assertTrue(fetch());
        RecordedRequest request = cloud.requests.take();
        assertEquals("POST", request.getMethod());
        JSONObject params = new JSONObject(aes(Cipher.DECRYPT_MODE,
                new JSONObject(request.getBody().readUtf8()).getString("encryptContent")));
        assertEquals(0, params.getInt("version"));
        assertEquals(1, params.getInt("encrypt"));
        assertEquals("1", RemoteConfigGetter.getConfig(app, "os_a"));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(RemoteConfigGetter.getUri("os_b"))));

        assertTrue(fetch());
        params = new JSONObject(aes(Cipher.DECRYPT_MODE,
                new JSONObject(cloud.requests.take().getBody().readUtf8()).getString("encryptContent")));
        assertEquals(3, params.getInt("version"));
        assertEquals("2", RemoteConfigGetter.getConfig(app, "os_a"));
        assertNull(RemoteConfigGetter.getConfig(app, "os_b"));
        assertEquals("9", RemoteConfigGetter.getConfig(app, "com_other_app_k"));

        assertTrue(fetch());
        assertEquals("2", RemoteConfigGetter.getConfig(app, "os_a"));
        assertEquals(List.of("os_a=1", "os_a=2"), seen);

        // A caller of another package reads the os_ keys, not another package's keys.
        RemoteConfigProvider provider = Robolectric.setupContentProvider(RemoteConfigProvider.class);
        try (Cursor all = provider.query(Uri.parse("content://com.obdaza.cloudControl.RemoteConfigProvider/config"),
                null, null, null, null)) {
            assertEquals(1, all.getCount());
            assertEquals("4", all.getExtras().getString("version"));
        }
        assertNull(provider.query(RemoteConfigGetter.getUri("com_other_app_k"), null, null, null, null));
    }

    @Test
    public void errorAnswersKeepTheStoredConfig() throws Exception {
        new FileStore(app, "OSFeature").write("{\"version\":1,\"list\":[{\"name\":\"os_a\",\"value\":\"1\"}]}");
        cloud.answer("/OSFeature/api/config/push", "{\"status\":500,\"message\":\"busy\",\"data\":\"\"}");
        cloud.answer("/OSFeature/api/config/push", new okhttp3.mockwebserver.MockResponse().setResponseCode(503));
        assertFalse(fetch());
        assertFalse(fetch());
        assertEquals("1", RemoteConfigGetter.getConfig(app, "os_a"));
    }

    @Test
    public void polymericConfigWritesPrefsAndMqttSetting() throws Exception {
        ConfigUpdateService.getInstance().onServiceCreate(app);
        ShadowLooper.idleMainLooper();
        RemoteConfigGetter.onConfigChanged("os_tpms_polymeric_config", null,
                "{\"feature_config\":{\"twibida\":0,\"mqttEnable\":0,\"psoffer\":1}}");
        android.content.SharedPreferences prefs = app.getSharedPreferences("polymeric_config_pref", 0);
        assertFalse(prefs.getBoolean("twibida", true));
        assertTrue(prefs.getBoolean("twibidaCfgUpdate", false));
        assertTrue(prefs.getBoolean("reboot", false));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "tpms_mqtt_enable", -1));
        assertTrue(OfferPrefs.isOpenEnabled(app));
    }
}
