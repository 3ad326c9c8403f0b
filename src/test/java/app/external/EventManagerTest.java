package app.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.MultiSharedService;
import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.external.ExternalService;
import com.obdaza.remote.MainManager;
import com.obdaza.remote.RemoteManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import app.background.BackgroundWhitelist;
import app.device.info.BackgroundExecutor;
import app.device.info.KeyUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventManagerTest {
    private static final String ACTION = "com.transsion.tpms.action.EVENT";
    private static final String SYS = "com.example.sys";
    private static final String USER = "com.example.user";
    private static final String MANIFEST = "com.example.manifest";

    private Application app;
    private ITpmsProxy proxy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons of an earlier test hold its context and receivers
        for (Class<?> c : new Class<?>[]{EventManager.class, BackgroundWhitelist.class, ExternalMainManager.class, LocalBroadcastManager.class}) {
            Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        install(SYS, 10100, true);
        install(USER, 10101, false);
        PackageInfo manifestApp = install(MANIFEST, 10102, true);
        ComponentName cn = new ComponentName(MANIFEST, MANIFEST + ".EventService");
        ServiceInfo si = shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        si.metaData = new Bundle();
        si.metaData.putString("event", "screen_on");
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(ACTION));

        // The steps RemoteManager.onServiceCreate takes for the external module
        MainManager.contextInit(app);
        BackgroundWhitelist.getInstance().attachContext(app);
        EventManager.getInstance().setNotifier(BackgroundWhitelist.getInstance());
        EventManager.getInstance().attachContext(app);

        proxy = ITpmsProxy.Stub.asInterface(
                Robolectric.buildService(ExternalService.class).create().get().onBind(new Intent()));
    }

    private PackageInfo install(String pkg, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(String.format("%08x", uid))};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
        return info;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The services started since the last call, as "package/event", in order. */
    private List<String> started() throws InterruptedException {
        List<String> events = new ArrayList<>();
        long end = System.currentTimeMillis() + 500; // the executor starts them asynchronously
        waitFor(() -> System.currentTimeMillis() > end);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ACTION.equals(intent.getAction())) {
                events.add(intent.getPackage() + "/" + intent.getStringExtra("event"));
            }
        }
        return events;
    }

    private String savedFile(String pkg) throws Exception {
        File file = new File(app.getFilesDir(), "external/" + pkg);
        waitFor(() -> file.length() > 0); // the writer fills it in one flush, after creating it
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void relay(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }

    @Test
    public void subscribeDeliverAndUnsubscribe() throws Exception {
        assertEquals(1, proxy.queryPermission(SYS, "screen_on"));
        assertEquals(-1, proxy.queryPermission(USER, "screen_on"));
        assertTrue(savedFile(SYS).contains("screen_on"));

        relay(new Intent(Intent.ACTION_SCREEN_ON));
        List<String> got = started();
        assertTrue(got.toString(), got.contains(SYS + "/screen_on"));
        assertTrue(got.toString(), got.contains(MANIFEST + "/screen_on"));
        assertEquals(2, got.size());

        assertEquals(1, proxy.checkPermission(SYS, "screen_on"));
        relay(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("[" + MANIFEST + "/screen_on]", started().toString());
    }

    @Test
    public void unsubscribingAnEventWithAValueStopsIt() throws Exception {
        install("org.acme.third", 10105, false);
        assertEquals(1, proxy.queryPermission(SYS, "app_update:org.acme.third"));
        assertEquals(1, proxy.checkPermission(SYS, "app_update:org.acme.third"));
        relay(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.acme.third")).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(started().isEmpty());
    }

    @Test
    public void launchSubscriptionLetsEachAppRunInTheBackground() throws Exception {
        install("org.acme.a", 10103, false);
        install("org.acme.b", 10104, false);
        assertEquals(1, proxy.queryPermission(SYS, "specific_app_launch:org.acme.a|org.acme.b"));
        Field uids = BackgroundWhitelist.class.getDeclaredField("whitelistedUids");
        uids.setAccessible(true);
        assertEquals(Arrays.asList(10103, 10104), uids.get(BackgroundWhitelist.getInstance()));
    }

    @Test
    public void eachSourceReachesItsSubscriber() throws Exception {
        proxy.queryPermission(SYS, "app_install");
        proxy.queryPermission(SYS, "app_update:com.example.user");
        proxy.queryPermission(SYS, "cloud_sync");
        proxy.queryPermission(SYS, "topic_message");
        proxy.queryPermission(SYS, "timeup");
        proxy.queryPermission(SYS, "settings:content://settings/global/ext_test");

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.user"));
        relay(added);
        relay(new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        relay(new Intent("cloud_sync").putExtra("cloudVersion", "7"));
        relay(new Intent("topic_message_arrived").putExtra("package", SYS).putExtra("message", "hi"));
        relay(new Intent("topic_message_arrived").putExtra("package", USER).putExtra("message", "no"));
        RemoteManager.getInstance().onKeepAliveTrigger(2, 60);
        Settings.Global.putString(app.getContentResolver(), "ext_test", "1");

        List<String> got = started();
        for (String event : new String[]{"app_install:com.example.user", "app_update:com.example.user", "cloud_sync:7",
                "topic_message:hi", "timeup", "settings:content://settings/global/ext_test"}) {
            assertTrue(got.toString(), got.contains(SYS + "/" + event));
        }
        assertEquals(got.toString(), 6, got.size());

        relay(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + SYS)));
        relay(new Intent("cloud_sync").putExtra("cloudVersion", "8"));
        assertTrue(started().isEmpty());
    }

    @Test
    public void settingSyncChecksTheCaller() throws Exception {
        ShadowBinder.setCallingUid(10100);
        assertEquals(1, proxy.getCount(2, "ext_global", "g"));
        assertEquals(1, proxy.getCount(1, "ext_secure", "s"));
        assertEquals(-4, proxy.getCount(5, "ext_other", "x"));
        assertEquals("g", Settings.Global.getString(app.getContentResolver(), "ext_global"));
        assertEquals("s", Settings.Secure.getString(app.getContentResolver(), "ext_secure"));
        assertEquals(-1, proxy.getState(null, 0));
        assertEquals(1, proxy.getLevel(null));

        ShadowBinder.setCallingUid(10101);
        assertEquals(-1, proxy.getCount(0, "ext_system", "u"));
        assertNull(Settings.System.getString(app.getContentResolver(), "ext_system"));
    }

    @Test
    public void cloudRulesWhitelistBlacklistAndTodo() throws Exception {
        proxy.queryPermission(SYS, "screen_on");
        String config = "{\"whitelist\":[" + rule(USER, "synchronizeSetting", "") + "," + rule(USER, "subscribeEvent", "") + "],"
                + "\"blacklist\":[" + rule(SYS, "subscribeEvent", "screen_on") + "," + rule(SYS, "synchronizeSetting", "") + "],"
                + "\"todo\":[" + rule(SYS, "subscribeEvent", "cloud_sync") + "]}";
        RemoteConfigGetter.onConfigChanged("com_obdaza_external_api_config", null, config);

        ShadowBinder.setCallingUid(10101);
        assertEquals(1, proxy.getCount(2, "ext_white", "w"));
        assertEquals(1, proxy.queryPermission(USER, "screen_on"));
        ShadowBinder.setCallingUid(10100);
        assertEquals(-2, proxy.getCount(2, "ext_black", "b"));
        assertEquals(-2, proxy.queryPermission(SYS, "screen_on"));

        relay(new Intent(Intent.ACTION_SCREEN_ON));
        relay(new Intent("cloud_sync").putExtra("cloudVersion", "9"));
        List<String> got = started();
        assertTrue(got.toString(), got.contains(USER + "/screen_on"));
        assertTrue(got.toString(), got.contains(SYS + "/cloud_sync:9"));
        assertTrue(got.toString(), !got.contains(SYS + "/screen_on"));

        StringWriter out = new StringWriter();
        ExternalService service = Robolectric.buildService(ExternalService.class).create().get();
        new DumpAccess(service).dump(new PrintWriter(out), "-external");
        assertTrue(out.toString(), out.toString().contains("WhiteListItem:  " + USER));
        assertTrue(out.toString(), out.toString().contains("cloud_sync:"));
    }

    @Test
    public void registerCallbackPublishesOrFails() throws Exception {
        ShadowBinder.setCallingUid(10100);
        ComponentName cn = new ComponentName(app, MultiSharedService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
                Robolectric.buildService(MultiSharedService.class).create().get().onBind(new Intent()));
        final List<Integer> results = new ArrayList<>();
        ITpmsCallback cb = new ITpmsCallback.Stub() {
            @Override
            public void onSuccess() {
                results.add(0);
            }

            @Override
            public void onFailure(int code) {
                results.add(code);
            }
        };
        proxy.registerCallback("app1", "hello", cb);
        waitFor(() -> results.size() == 1);
        Settings.Global.putInt(app.getContentResolver(), "tpms_mqtt_enable", 0);
        proxy.registerCallback("app1", "hello", cb);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        proxy.registerCallback("app1", "hello", cb);
        assertEquals("[0, -25, -23]", results.toString());
    }

    private String rule(String pkg, String api, String event) throws Exception {
        String sign = KeyUtil.getPackageSignature(app, pkg);
        return "{\"pkg\":\"" + pkg + "\",\"api\":\"" + api + "\",\"event\":\"" + event + "\",\"sign\":\"" + sign + "\"}";
    }

    /** ExternalService.dump is protected; a dumpsys call reaches it through Service.dump. */
    private static class DumpAccess {
        private final ExternalService service;

        DumpAccess(ExternalService service) {
            this.service = service;
        }

        void dump(PrintWriter pw, String... args) throws Exception {
            java.lang.reflect.Method m = ExternalService.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
            m.setAccessible(true);
            m.invoke(service, null, pw, args);
            pw.flush();
        }
    }
}
