package com.obdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.transsion.ga.f_2;
import com.transsion.push.PushManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import app.remote.RemoteManager2;
import app.device.info.BackgroundExecutor;
import audiolink.AudioLinkBinder;
import app.device.info.DeviceInfo;
import app.store.FileStore;
import app.keepalive2.TpmsService;
import app.melterex.PovaManager;
import app.offer.NetworkChangeManager;
import app.offer.OfferPrefs;
import app.privovan.NotiCenterManager2;
import config.LoopbackHttps;
import debug.DebugFlags;
import jobs.InitializableService;
import mqtt.MqttManager;
import gardevan.GardeVanUpdateJob;
import jobs.Obdaza;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class StartTest {
    private static final String CLOUD_KEY = "0123456789abcdef";
    private static final String GARDEVAN = "/OSFeature/api/gardeVan/get";
    private static LoopbackHttps api;
    private static Thread.UncaughtExceptionHandler previousHandler;
    private final CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();

    /** Before the application starts: the native stand-in's keys, and a loopback server for every request. */
    @BeforeClass
    public static void keysAndServer() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("tpms.holaKey", "fedcba9876543210");
        System.setProperty("tpms.cloudKey", CLOUD_KEY);
        System.setProperty("tpms.localKey", "https://server.example/0123456789abcdefghijklmnopqrstuvwxyz0123456789");
        api = new LoopbackHttps("settings.vendor.example");
        // TLS set up before Robolectric puts Conscrypt first, whose EC parameters JSSE can't use.
        SSLContext.getDefault().getSocketFactory().createSocket().close();
        // The id server gives each start's GardeVanUpdateJob an id.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CLOUD_KEY.getBytes(), "AES"));
        String id = Base64.getEncoder().encodeToString(cipher.doFinal("{\"tpmsId\":\"t-1\"}".getBytes()));
        for (int i = 0; i < 3; i++) {
            api.answer(GARDEVAN, "{\"status\":200,\"message\":\"ok\",\"encryptContent\":1,\"data\":\"" + id + "\"}");
        }
    }

    @AfterClass
    public static void close() throws Exception {
        api.close();
        for (String key : new String[]{"tpms.holaKey", "tpms.cloudKey", "tpms.localKey"}) {
            System.clearProperty(key);
        }
    }

    @Before
    public void setUp() {
        // the tracker follows user_experience of the context it was first made with, maybe an earlier test's
        Statics.reset(app.athena.AthenaDelegator.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(BackgroundExecutor.class, "POOL");
        // The notification guard's whitelist fetch sleeps 10 s between tries; woken, it tries at once.
        Statics.waitFor(() -> {
            Thread.getAllStackTraces().forEach((t, stack) -> {
                if (Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("fetchWhitelist"))) t.interrupt();
            });
            return pool.getActiveCount() == 0 && !(boolean) ReflectionHelpers.getStaticField(GardeVanUpdateJob.class, "running");
        });
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        ((List<?>) ReflectionHelpers.getField(PushManager.getInstance(), "pushListeners")).clear();
        ((List<?>) ReflectionHelpers.getField(PushManager.getInstance(), "notificationListeners")).clear();
        Statics.reset(UniversalBroadcastReceiver.class, "instance");
        resetModules();
    }

    /** The modules TPMSService starts, and the config listeners the start registers, afresh. */
    private static void resetModules() throws Exception {
        for (String[] c : new String[][]{{"com.obdaza.remote.RemoteManager", "singletonHolder"},
                {"app.keepalive2.TpmsService", "instance"}, {"app.guard.AppService", "instance"},
                {"app.external.ExternalMainManager", "instance"}, {"app.tpms.update.UpdateManager2", "instance"},
                {"app.tpms.config.ConfigUpdateService", "instance"}, {"app.remote2.RemoteConfigManager", "instance"},
                {"app.share.ShareSortManager", "instance"}, {"app.offer.NetworkChangeManager", "instance"},
                {"cms.CmsConfigManager", "instance"}, {"app.privovan.NotiCenterManager", "instance"},
                {"app.privovan.NotiCenterManager2", "ins"}, {"app.privovan.PrivoVanManager", "instance"},
                {"app.melterex.PovaManager", "instance"}, {"app.uep.UepManager", "instance"},
                {"app.guard.CommandManager", "instance"}, {"audiolink.AudioLinkBinder", "binderMap"},
                {"com.obdaza.external.aam.AamManager", "instance"},
                {"com.obdaza.cloudControl.RemoteConfigGetter", "listeners"}}) {
            Statics.reset(Class.forName(c[0]), c[1]);
        }
        ReflectionHelpers.setStaticField(AudioLinkBinder.class, "initialized", false);
        ReflectionHelpers.setField(RemoteManager2.holder, "instance", null);
    }

    @Test
    public void fullModeStartsKeysServicesPushDailyJobReceiversAndTheIdJob() throws Exception {
        assertEquals("fedcba9876543210", Obdaza.getApiBaseUrl());
        assertEquals(CLOUD_KEY, Obdaza.getHostUrl());
        assertTrue(Obdaza.getServerUrl().length() >= 56);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == app);

        JobInfo daily = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(-10000);
        assertEquals(3600000, daily.getIntervalMillis());
        assertEquals(DailyJobService.class.getName(), daily.getService().getClassName());

        // The receivers: a system broadcast reaches the app's local receivers.
        assertNotNull(ReflectionHelpers.getStaticField(UniversalBroadcastReceiver.class, "instance"));

        // DomainUtils answered and GardeVanUpdateJob asked the id server.
        Statics.waitFor(() -> new FileStore(app, "TPMS_ID").read() != null);

        // A push message reaches the push handler, which reports it.
        Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
        shadowOf(app.getMainLooper()).idle();
        f_2.clearEvents();
        PushManager.getInstance().deliverMessage(7, "{}");
        assertTrue(f_2.events().stream().anyMatch(e -> e.name.equals("tpms_tw_pu")));

        // The push SDK gave its listener a client id, which DeviceInfoProvider serves; the next start gets the same.
        String clientId = clientId();
        assertFalse(clientId.isEmpty());
        ((List<?>) ReflectionHelpers.getField(PushManager.getInstance(), "pushListeners")).clear();
        app.getSharedPreferences("shared_preference_of_obdaza", 0).edit().remove("KEY_OF_CLIENT_ID").commit();
        app.onCreate();
        assertEquals(clientId, clientId());
    }

    private String clientId() {
        DeviceInfoProvider provider = Robolectric.setupContentProvider(DeviceInfoProvider.class, "com.obdaza.DeviceInfoProvider");
        try (Cursor c = provider.query(Uri.parse("content://com.obdaza.DeviceInfoProvider/"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("clientid"));
        }
    }

    @Test
    public void aCrashIsSavedAndUploadedOnceOnTheNextStart() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
        shadowOf(app.getMainLooper()).idle();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertTrue(DeviceInfo.readFileToString(new File(app.getFilesDir(), "exception/exception")).contains("boom"));

        f_2.clearEvents();
        app.onCreate();
        // The upload is tracked, then its flag cleared.
        Statics.waitFor(() -> f_2.events().stream().anyMatch(e -> e.name.equals("tpms_excpt_log"))
                && !app.getSharedPreferences("polymeric_config_pref", 0).getBoolean("exceptionUpload", true));

        f_2.clearEvents();
        app.onCreate();
        Thread.sleep(200);
        assertFalse(f_2.events().stream().anyMatch(e -> e.name.equals("tpms_excpt_log")));
    }

    @Test
    public void tpmsServiceStartsItsModulesAsGatedAndItsDumpAnswers() throws Exception {
        resetModules();
        // Offer open and a notification centre; no MelteRex.
        OfferPrefs.setOpenEnabled(app, true);
        ShadowSystemProperties.override("ro.os_notify_center_support", "1");
        TPMSService service = Robolectric.buildService(TPMSService.class).create().startCommand(0, 1).get();
        List<InitializableService> modules = ReflectionHelpers.getField(service, "services");
        assertEquals(14, modules.size());
        assertTrue(modules.contains(NetworkChangeManager.getInstance()));
        assertTrue(modules.contains(NotiCenterManager2.getInstance()));
        assertFalse(modules.contains(PovaManager.getInstance()));
        for (InitializableService module : modules) {
            assertTrue(module.getClass().getName(), module.isInitialized());
        }
        // In the background: the date-changed job is scheduled and the keep-alive alarm has its listener.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Statics.waitFor(() -> jobs.getPendingJob(-20000) != null);
        int[] ticks = new int[1];
        TpmsService.getInstance().addKeepAliveListener((type, value) -> ticks[0] = value);
        app.sendBroadcast(new Intent(app, UniversalBroadcastReceiver.class).putExtra("interval", 60));
        Statics.waitFor(() -> ticks[0] == 60);
        // A system broadcast reaches the local receivers: an app installed again loses its snapshot.
        SnapshotProvider snapshots = Robolectric.setupContentProvider(SnapshotProvider.class, "com.transsion.spacesaversdk.provider");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.again")));
        Statics.waitFor(() -> snapshots.deleted.contains("/app_snapshot/com.example.again"));

        new FileStore(app, "OSFeature").write("{\"list\":[{\"name\":\"os_k\",\"value\":\"v-42\"}]}");
        StringWriter out = new StringWriter();
        // Options given together all answer: each value is stepped past.
        service.dump(null, new PrintWriter(out), new String[]{"-remote", "os_k", "-debug", "enable", "-hola", "-external", "-offer_track"});
        assertTrue(out.toString().contains("hola commands: 0"));
        assertTrue(out.toString().contains("v-42"));
        assertTrue(out.toString().contains("Start upload cms track"));
        assertTrue(Obdaza.debug && MqttManager.debug && DebugFlags.enabled);
        service.dump(null, new PrintWriter(out), new String[]{"-debug", "disable"});
        assertFalse(Obdaza.debug || MqttManager.debug || DebugFlags.enabled);
    }

    /** The space-saver app's snapshot provider: keeps the paths deleted. */
    public static class SnapshotProvider extends ContentProvider {
        final List<String> deleted = new CopyOnWriteArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri.getPath());
            return 1;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
