package app.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.transsion.track.offer.OfferConfigData;

import config.ConfigCenter;
import config.LoopbackHttps;
import util.ContextHolder;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Offer: the config fetch merges the app lists into the cache and sends the cached ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfferOpenConfigUpdateJobTest {
    @Test
    public void offerConfigJobFetchesAndCachesTheApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ContextHolder.init(app);
        LoopbackHttps api = new LoopbackHttps("device-api.example");
        try {
            api.answer("/device/offer/config", "{\"data\":{\"addAppList\":[{\"id\":1,\"packageName\":\"a.one\"},"
                    + "{\"id\":2,\"packageName\":\"b.two\"}],\"reportIntell\":6,\"configUpdateIntell\":6}}");
            api.answer("/device/offer/config", "{\"data\":{\"addAppList\":[{\"id\":3,\"packageName\":\"c.three\"}],"
                    + "\"deleteAppList\":[1],\"configUpdateIntell\":8}}");
            ConfigCenter offer = ConfigCenter.getInstance("com.obdaza.offer.open");

            new OfferOpenConfigUpdateJob(null, app).doJob();
            JSONObject body = new JSONObject(api.requests.poll(20, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals(0, body.getJSONArray("lastTimeAppIdList").length());
            waitFor(() -> offer.get("data") != null);
            assertEquals(List.of("a.one", "b.two"), ((OfferConfigData) offer.get("data")).appList);

            new OfferOpenConfigUpdateJob(null, app).doJob();
            body = new JSONObject(api.requests.poll(20, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals("[1,2]", body.getJSONArray("lastTimeAppIdList").toString());
            waitFor(() -> ((OfferConfigData) offer.get("data")).configUpdateIntell == 8);
            assertEquals(List.of("b.two", "c.three"), ((OfferConfigData) offer.get("data")).appList);

            // An error answer without data keeps the stored config.
            api.answer("/device/offer/config", new MockResponse().setResponseCode(500).setBody("{\"code\":500}"));
            new OfferOpenConfigUpdateJob(null, app).doJob();
            api.requests.poll(20, TimeUnit.SECONDS);
            Thread.sleep(1000);
            assertEquals(8, ((OfferConfigData) offer.get("data")).configUpdateIntell);
        } finally {
            api.close();
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
