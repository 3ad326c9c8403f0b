package gardevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.store.FileStore;
import com.obdaza.cloudControl.Keys;
import config.LoopbackHttps;
import jobs.Obdaza;
import jobs.SubJob;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** GardeVan id: the job posts the encrypted device ids and keeps the answer in files/TPMS_ID. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GardeVanUpdateJobTest {
    private static final String PATH = "/OSFeature/api/gardeVan/get";
    private Application app;
    private LoopbackHttps settings;
    private final AtomicInteger updates = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Keys.set();
        settings = new LoopbackHttps("settings.vendor.example");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("gardevan_update"));
    }

    @After
    public void tearDown() throws Exception {
        settings.close();
    }

    private static String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Obdaza.getHostUrl().getBytes(), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)));
    }

    private boolean run() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] result = new boolean[1];
        new GardeVanUpdateJob((SubJob job, boolean success) -> {
            result[0] = success;
            done.countDown();
        }, app).doJob();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void postsTheDeviceIdsAndStoresTheAnswer() throws Exception {
        String id = "{\"tpmsId\":\"t-1\",\"gaid\":\"g\"}";
        settings.answer(PATH, new JSONObject().put("status", 200).put("message", "ok")
                .put("encryptContent", 1).put("data", aes(Cipher.ENCRYPT_MODE, id)).toString());
        assertTrue(run());
        JSONObject params = new JSONObject(aes(Cipher.DECRYPT_MODE,
                new JSONObject(settings.requests.take().getBody().readUtf8()).getString("encryptContent")));
        assertTrue(params.has("sn"));
        assertTrue(params.has("cpuid"));
        assertEquals(id, new FileStore(app, "TPMS_ID").read());
        assertEquals(1, updates.get());
    }

    @Test
    public void aFailedAnswerStoresNothing() throws Exception {
        settings.answer(PATH, "{\"status\":403,\"message\":\"denied\",\"data\":\"\"}");
        settings.answer(PATH, new MockResponse().setResponseCode(500));
        settings.answer(PATH, new MockResponse().setResponseCode(500));
        assertFalse(run());
        assertNull(new FileStore(app, "TPMS_ID").read());
        assertEquals(0, updates.get());
    }
}
