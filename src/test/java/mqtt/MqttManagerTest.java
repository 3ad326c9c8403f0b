package mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.obdaza.cloudControl.gardevan.GardeVanBean;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.device.info.KeyUtil;
import app.store.FileStore;
import jobs.Obdaza;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttManagerTest {
    private static final String PKG = "com.example.pushapp";
    private static final String MESSAGE = "{\"messageId\":\"m1\",\"appId\":\"app1\",\"message\":\"hello\",\"applyDate\":\"2026-12-17\"}";

    private final Server broker = new Server();
    private final MockWebServer cloud = new MockWebServer();
    private final List<String> subscribed = new CopyOnWriteArrayList<>();
    private final List<String> cloudPaths = new CopyOnWriteArrayList<>();
    private SSLSocketFactory defaultFactory;
    private MqttClient peer;
    private int port;

    @Before
    public void setUp() throws Exception {
        // an earlier test's manager holds that test's context (its network state) and receivers
        testsupport.Statics.reset(MqttManager.class, "instance");
        testsupport.Statics.reset(LocalBroadcastManager.class, "mInstance");
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        // the device may connect only with the token the cloud hands out
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() { return "test"; }
            public void onSubscribe(InterceptSubscribeMessage msg) { subscribed.add(msg.getTopicFilter()); }
            public void onSessionLoopError(Throwable error) { }
        }), null, (clientId, user, password) -> "peer".equals(user) || "tok-new".equals(new String(password)),
                new PermitAllAuthorizatorPolicy());

        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        cloud.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        cloud.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                cloudPaths.add(request.getPath());
                String data = request.getPath().endsWith("/mqtt/token") ? "{\\\"token\\\":\\\"tok-new\\\"}" : "{}";
                return new MockResponse().setBody("{\"status\":200,\"message\":\"ok\",\"data\":\"" + data + "\"}");
            }
        });
        cloud.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("gslb.hosts", "configuration.os-vendor.example=127.0.0.1:" + cloud.getPort());
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        Obdaza.setHostUrl("0123456789abcdef");
        Obdaza.setServerUrl("0123456789012345678901234567890123456789fedcba9876543210");

        Application app = RuntimeEnvironment.getApplication();
        // Paho's service, bound as Android would bind it
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3, 4})});
        info.signingInfo = signing;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.disconnect();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("gslb.hosts");
        cloud.shutdown();
        broker.stopServer();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void connectsWithFreshTokenDeliversOnceAndPublishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GardeVanBean.AppItem item = new GardeVanBean.AppItem();
        item.pkgName = PKG;
        item.secretKey = KeyUtil.getSignature(app, PKG, "MD5");
        assertNotNull(item.secretKey);
        GardeVanBean.TpmsBean entry = new GardeVanBean.TpmsBean();
        entry.appId = "app1";
        entry.beId = "be1";
        entry.isPushMerchant = "1";
        entry.appItems = Collections.singletonList(item);
        GardeVanBean bean = new GardeVanBean();
        bean.mid = "mid-1";
        bean.token = "tok-old";
        bean.mqttEnable = true;
        bean.mqttHost = "tcp://127.0.0.1:" + port;
        bean.beIds = Collections.singletonList(entry);
        assertTrue(new FileStore(app, "TPMS_ID").write(new Gson().toJson(bean)));

        List<String> delivered = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.add(intent.getStringExtra("package") + ":" + intent.getStringExtra("message"));
            }
        }, new IntentFilter("topic_message_arrived"));

        MqttManager manager = MqttManager.getInstance(app);
        manager.reloadConfig();
        // the old token is refused (CONNACK 4): the token is renewed, stored, and the client reconnects
        await(() -> subscribed.contains("tpms/push/app1/be1"));
        assertTrue(cloudPaths.contains("/OSFeature/mqtt/token"));
        assertEquals("tok-new", new Gson().fromJson(new FileStore(app, "TPMS_ID").read(), GardeVanBean.class).token);

        peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("peer");
        options.setPassword("x".toCharArray());
        peer.connect(options);
        List<String> pushed = new CopyOnWriteArrayList<>();
        peer.subscribe("app1/server/push", 1, (topic, message) -> pushed.add(message.toString()));
        peer.publish("tpms/push/app1/be1", MESSAGE.getBytes(), 1, false);
        peer.publish("tpms/push/app1/be1", MESSAGE.getBytes(), 1, false);
        await(() -> cloudPaths.stream().filter(p -> p.endsWith("/message/receipt")).count() == 2);
        await(() -> !delivered.isEmpty());
        assertEquals(Collections.singletonList(PKG + ":hello"), delivered);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mqtt_message.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "message"));
        }

        assertTrue(manager.publishToTopic("app1", PKG, "up"));
        await(() -> pushed.contains("up"));
        try {
            manager.publishToTopic("app1", "com.example.other", "up");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("-21", e.getMessage());
        }
    }
}
