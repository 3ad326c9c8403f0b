package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.ga.f_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.athena.ThreadUtils;
import app.dcs.jobs.GeneralSheetSubJob;
import config.LoopbackHttps;
import dcs.config.AppListConfig;
import dcs.config.DeviceIdCache;
import norberix.ScreenStateTracker;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelemetryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        for (Class<?> c : new Class<?>[]{TelemetryManager.class, ScreenStateTracker.class, AppListConfig.class}) {
            Statics.reset(c, "instance");
        }
        Statics.reset(LocalBroadcastManager.class, "mInstance");
        ((Map<?, ?>) ReflectionHelpers.getField(DeviceIdCache.getInstance(), "cache")).clear();
        f_2.B(true);
        f_2.clearEvents();
    }

    private static void drainIo() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        ThreadUtils.executeIo(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private void start() throws InterruptedException {
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        TelemetryManager.getInstance().initialize(context, false);
        drainIo();
    }

    private void relay(Intent intent) throws InterruptedException {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        shadowOf(context.getMainLooper()).idle();
        drainIo();
    }

    private void send(Intent intent) throws InterruptedException {
        context.sendBroadcast(intent);
        shadowOf(context.getMainLooper()).idle();
        drainIo();
    }

    private f_2.Event last(String name) {
        f_2.Event found = null;
        for (f_2.Event e : f_2.events()) if (e.name.equals(name)) found = e;
        return found;
    }

    private int count(String name) {
        int n = 0;
        for (f_2.Event e : f_2.events()) if (e.name.equals(name)) n++;
        return n;
    }

    @Test
    public void relayedHeadsetBroadcastsGiveAnEarphonePeriodAndFirstBootIsMarked() throws Exception {
        start();
        assertTrue(TelemetryManager.getInstance().getDcsPreferences().getBoolean("track_first_boot_info_done", false));
        relay(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(5));
        relay(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        f_2.Event earphone = last("earphone");
        assertEquals(9999L, earphone.tid);
        assertTrue(earphone.data.getLong("dur") >= 3000);
    }

    @Test
    public void relayedNetworkPowerAndScreenBroadcastsGiveTheirPeriods() throws Exception {
        start();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        relay(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        relay(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, last("net_duration").data.getInt("net"));
        shadowOf(cm).setActiveNetworkInfo(null);
        relay(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(4, last("net_duration").data.getInt("net"));
        assertEquals(2, count("net_duration"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        context.sendStickyBroadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        relay(new Intent(Intent.ACTION_POWER_CONNECTED));
        Bundle charge = last("charge").data;
        assertEquals(1, charge.getInt("type"));
        assertEquals(2, charge.getInt("ig"));
        assertEquals("45%", charge.getString("ll"));
        assertEquals(31.5f, charge.getFloat("temp"), 0f);
        context.sendStickyBroadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        relay(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(2, last("charge").data.getInt("type"));
        assertTrue(last("charge").data.containsKey("duration"));

        long before = System.currentTimeMillis();
        relay(new Intent(Intent.ACTION_SCREEN_ON));
        Thread.sleep(5);
        long off = System.currentTimeMillis();
        relay(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(ScreenStateTracker.getInstance().getIntervals(before, System.currentTimeMillis()).get(0).start < off);
    }

    @Test
    public void loadedSimIsReportedOnceAndABondedDeviceWithItsClass() throws Exception {
        start();
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder
                .newBuilder().setId(7).setSimSlotIndex(0).setMcc("621").setMnc("30").buildSubscriptionInfo());
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("621300000000001");
        shadowOf(tm).setTelephonyManagerForSubscriptionId(7, tm);
        Intent sim = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED").putExtra("phone", 0);
        send(sim);
        send(sim);
        assertEquals(1, count("operator"));
        assertEquals(1, last("operator").data.getInt("yys"));
        assertEquals("30", last("operator").data.getString("mnc"));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 0x200404)));
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        send(new Intent(bond).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        send(bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(1, count("bluetooth"));
        assertEquals("AUDIO_VIDEO", last("bluetooth").data.getString("type"));
        assertEquals("0x0404", last("bluetooth").data.getString("cod"));
    }

    @Test
    public void generalSheetKeepsAnImeiOnceSeenAndLooksAgainForAMissingOne() throws Exception {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei(0, "356938035643809");
        start();
        assertEquals("356938035643809", last("general_sheet").data.getString("iid"));
        assertNull(last("general_sheet").data.getString("iid2"));
        shadowOf(tm).setImei(0, "356938035643817");
        shadowOf(tm).setImei(1, "356938035643825");
        TelemetryManager.getInstance().getDcsPreferences().edit().remove("track_general_sheet_day").apply();
        new GeneralSheetSubJob(null, context).run2();
        assertEquals("356938035643809", last("general_sheet").data.getString("iid"));
        assertEquals("356938035643825", last("general_sheet").data.getString("iid2"));
    }

    @Test
    public void appListsComeFromTheCollectorAndAreKeptUntilDue() throws Exception {
        start();
        LoopbackHttps collector = new LoopbackHttps("ds.collector.example");
        try {
            collector.answer("/logconf/v1/tsidlist", "{\"ver\":3,\"pd\":24,\"data\":[\"com.example.a\"]}");
            collector.answer("/logconf/v1/secret", "{\"ver\":1,\"pd\":24,\"data\":[\"com.example.s\"]}");
            AppListConfig lists = AppListConfig.getInstance(context);
            assertEquals(0, lists.getListType("com.example.a"));
            lists.refresh();
            assertEquals(1, lists.getListType("com.example.a"));
            assertEquals(2, lists.getListType("com.example.b"));
            assertEquals("/logconf/v1/tsidlist?version=0", collector.requests.take().getPath());

            Statics.reset(AppListConfig.class, "instance");
            AppListConfig.getInstance(context).refresh();
            assertEquals(1, AppListConfig.getInstance(context).getListType("com.example.a"));
            assertEquals(1, collector.requests.size());
        } finally {
            collector.close();
        }
    }
}
