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

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;


import app.device.info.KeyUtil;
import app.store.FileStore;
import cloud.CloudServers;
import jobs.Obdaza;
import okhttp3.mockwebserver.RecordedRequest;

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

    private final List<String> subscribed = new CopyOnWriteArrayList<>();
    private CloudServers cloud;
    private MqttClient peer;

    @Before
    public void setUp() throws Exception {
        // an earlier test's manager holds that test's context (its network state) and receivers
        testsupport.Statics.reset(MqttManager.class, "instance");
        testsupport.Statics.reset(LocalBroadcastManager.class, "mInstance");
        File answers = Files.createTempDirectory("answers").toFile();
        new File(answers, "OSFeature/mqtt").mkdirs();
        new File(answers, "OSFeature/open-api/message").mkdirs();
        // the device may connect only with the token the cloud hands out
        Files.writeString(new File(answers, "OSFeature/mqtt/token.json").toPath(), "{\"token\":\"tok-new\"}");
        Files.writeString(new File(answers, "OSFeature/open-api/message/receipt.json").toPath(), "{}");
        Obdaza.setHostUrl("0123456789abcdef");
        Obdaza.setServerUrl("0123456789012345678901234567890123456789fedcba9876543210");
        System.setProperty("tpms.cloudKey", Obdaza.getHostUrl());
        System.setProperty("cloud.mqttPort", "0");
        cloud = CloudServers.start(answers);
        System.clearProperty("cloud.mqttPort");
        cloud.broker.addInterceptHandler(new AbstractInterceptHandler() {
            public String getID() { return "test"; }
            public void onSubscribe(InterceptSubscribeMessage msg) { subscribed.add(msg.getTopicFilter()); }
            public void onSessionLoopError(Throwable error) { }
        });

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
        cloud.stop();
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

    private List<String> paths() {
        return cloud.requests.stream().map(RecordedRequest::getPath).collect(Collectors.toList());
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
        bean.mqttHost = "tcp://127.0.0.1:" + cloud.broker.getPort();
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
        assertTrue(paths().contains("/OSFeature/mqtt/token"));
        assertEquals("tok-new", new Gson().fromJson(new FileStore(app, "TPMS_ID").read(), GardeVanBean.class).token);

        peer = new MqttClient("tcp://127.0.0.1:" + cloud.broker.getPort(), "peer", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("peer");
        options.setPassword("tok-new".toCharArray());
        peer.connect(options);
        List<String> pushed = new CopyOnWriteArrayList<>();
        peer.subscribe("app1/server/push", 1, (topic, message) -> pushed.add(message.toString()));
        peer.publish("tpms/push/app1/be1", MESSAGE.getBytes(), 1, false);
        peer.publish("tpms/push/app1/be1", MESSAGE.getBytes(), 1, false);
        await(() -> paths().stream().filter(p -> p.endsWith("/message/receipt")).count() == 2);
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
