package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.obdaza.DateChangedJobService;
import com.obdaza.DeviceInfoProvider;
import com.transsion.ga.f_2;
import com.transsion.track.offer.AppModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.athena.AthenaDelegator;
import app.athena.StatsManager;
import app.device.info.AdvertisingIdClient;
import app.event.CommandEvent;
import app.device.info.DeviceInfo;
import app.offer.OfferCache;
import app.offer.OfferPrefs;
import app.tpms.helper.TpmsTaskHelper;
import config.ConfigCenter;
import jobs.SubJob;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeriodicJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<UsageEvents.Event> events = new ArrayList<>();
    private final List<UsageEvents.Event> dualEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        ReflectionHelpers.setStaticField(AthenaDelegator.class, "instance", null);
        AthenaDelegator.getInstance(context);
        // The tracker's start-up jobs (device active, events upload) end first: the tests see their own runs.
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        String today = DeviceInfo.formatTimestamp("yyyy-MM-dd", System.currentTimeMillis());
        testsupport.Statics.waitFor(() -> today.equals(sp.getString("track_active_day", ""))
                && today.equals(sp.getString("key_of_upload_date", "")));
        testsupport.Statics.waitForBackground();
        f_2.B(true);
        f_2.clearEvents();
        // The usage-stats service answers with the events of the asked window and user 0.
        IUsageStatsManager service = (IUsageStatsManager) Proxy.newProxyInstance(
                IUsageStatsManager.class.getClassLoader(), new Class<?>[]{IUsageStatsManager.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("queryEventsForUser")) return null;
                    List<UsageEvents.Event> hits = new ArrayList<>();
                    for (UsageEvents.Event e : (int) args[2] == 999 ? dualEvents : events) {
                        if (e.mTimeStamp >= (long) args[0] && e.mTimeStamp < (long) args[1]) {
                            hits.add(e);
                        }
                    }
                    return new UsageEvents(hits, new String[0]);
                });
        ShadowServiceManager.addBinderService(Context.USAGE_STATS_SERVICE, IUsageStatsManager.class, service);
        start.Start.fakeLockSettings();
    }

    @After
    public void tearDown() {
        ConfigCenter.getInstance("com.obdaza.offer.open").put("data_list", null);
    }

    private void event(String pkg, int type, long time) {
        UsageEvents.Event e = new UsageEvents.Event(type, time);
        e.mPackage = pkg;
        events.add(e);
    }

    private void open(String pkg, long begin, long end) {
        event(pkg, UsageEvents.Event.ACTIVITY_RESUMED, begin);
        event(pkg, UsageEvents.Event.ACTIVITY_PAUSED, end);
    }

    private long day(List<f_2.Event> sent, String key) {
        return ((Bundle) sent.get(0).data.getParcelableArrayList("d").get(0)).getLong(key);
    }

    private List<f_2.Event> sent(String name) {
        List<f_2.Event> out = new ArrayList<>();
        for (f_2.Event e : f_2.events()) if (e.name.equals(name)) out.add(e);
        return out;
    }

    @Test
    public void usageStatsAreSentOncePerFinishedDay() {
        long yesterdayEnd = DeviceInfo.getStartOfTodayMinusOneMs();
        long dayBefore = yesterdayEnd - 24 * 3600 * 1000L;
        open("com.example.a", yesterdayEnd - 5000, yesterdayEnd - 2000);
        open("com.example.a", yesterdayEnd - 1000, yesterdayEnd - 500);

        // First run only sets the start of the statistics: nothing is sent.
        new UsageStatsSubJob(null, context).run2();
        assertTrue(sent("as").isEmpty());

        // A day later (stored end one day back) the finished day is sent, with both sessions.
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        sp.edit().putLong("last_usage_end_time", dayBefore).commit();
        new UsageStatsSubJob(null, context).run2();
        List<f_2.Event> as = sent("as");
        assertEquals(1, as.size());
        assertEquals(10257001L, as.get(0).tid);
        assertEquals("com.example.a", as.get(0).data.getString("qg"));
        assertEquals(2L, as.get(0).data.getLong("cnt"));
        Bundle d = (Bundle) as.get(0).data.getParcelableArrayList("d").get(0);
        assertEquals(3500L, d.getLong("du"));
        assertEquals(yesterdayEnd, sp.getLong("last_usage_end_time", 0));

        // The same day is not sent again.
        f_2.clearEvents();
        new UsageStatsSubJob(null, context).run2();
        assertTrue(sent("as").isEmpty());
    }

    @Test
    public void dualUsageOfUser999IsSentOncePerFinishedDay() {
        long yesterdayEnd = DeviceInfo.getStartOfTodayMinusOneMs();
        open("com.example.dual", yesterdayEnd - 9000, yesterdayEnd - 4000);
        dualEvents.addAll(events);
        events.clear();

        new DualUsageJob(null, context).run2();
        assertTrue(sent("dual_st").isEmpty());

        context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE).edit()
                .putLong("last_dual_usage_end_time", yesterdayEnd - 24 * 3600 * 1000L).commit();
        new DualUsageJob(null, context).run2();
        List<f_2.Event> dual = sent("dual_st");
        assertEquals(1, dual.size());
        assertEquals("com.example.dual", dual.get(0).data.getString("qg"));
        assertEquals(5000L, day(dual, "du"));

        f_2.clearEvents();
        new DualUsageJob(null, context).run2();
        assertTrue(sent("dual_st").isEmpty());
    }

    @Test
    public void defaultAppsAreSentWeeklyOneEventPerSlot() {
        new DefaultAppJob(null, context).run2();
        assertEquals(6, sent("ho_df_app").size());
        f_2.clearEvents();
        new DefaultAppJob(null, context).run2();
        assertTrue(sent("ho_df_app").isEmpty());
    }

    @Test
    public void offerOpensAreSentWithTheirNetworkRecordsWhichAreThenDropped() {
        OfferCache cache = new OfferCache();
        AppModel model = new AppModel();
        model.packageName = "com.example.offer";
        cache.appModels = new ArrayList<>();
        cache.appModels.add(model);
        ConfigCenter.getInstance("com.obdaza.offer.open").put("data_list", cache);
        long now = System.currentTimeMillis();
        open("com.example.offer", now - 60000, now - 30000);
        open("com.example.other", now - 20000, now - 10000);
        SharedPreferences records = context.getSharedPreferences("network_change_records", Context.MODE_PRIVATE);
        records.edit().putString(Long.toString(now - 50000), "WIFI").putString(Long.toString(now - 90000), "4G").commit();

        new OfferOpenJob(null, context).doJob();

        List<f_2.Event> opens = sent("os_pkg_open_info");
        assertEquals(1, opens.size());
        assertEquals("com.example.offer", opens.get(0).data.getString("pkg"));
        assertEquals(30000L, opens.get(0).data.getLong("dur"));
        assertEquals((now - 50000) + ":WIFI", opens.get(0).data.getString("network_records"));
        assertTrue(records.getAll().isEmpty());

        // The next pass starts after this one: the same open is not sent twice.
        f_2.clearEvents();
        new OfferOpenJob(null, context).doJob();
        assertTrue(sent("os_pkg_open_info").isEmpty());
    }

    @Test
    public void offerOpenJobIsAPeriodicJobOnlyWhileOfferIsOpen() {
        assertFalse(hasOfferOpenJob(SubJobFactory.createJobs(null, context)));
        OfferPrefs.setOpenEnabled(context, true);
        assertTrue(hasOfferOpenJob(SubJobFactory.createJobs(null, context)));
    }

    private static boolean hasOfferOpenJob(List<SubJob> jobs) {
        for (SubJob job : jobs) if (job instanceof OfferOpenJob) return true;
        return false;
    }

    @Test
    public void dateChangedJobIsScheduledForMidnightRunsTheJobsAndReschedules() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        new TpmsTaskHelper(context);
        assertNotNull(scheduler.getPendingJob(-20000));
        assertTrue(scheduler.getPendingJob(-20000).getMinLatencyMillis() <= DeviceInfo.millisUntilNextMidnight() + 1000);

        scheduler.cancel(-20000);
        DateChangedJobService service = Robolectric.buildService(DateChangedJobService.class).create().get();
        // The job stays running until its sub-jobs have finished.
        assertTrue(service.onStartJob(null));
        testsupport.Statics.waitFor(() -> shadowOf(service).getIsJobFinished());
        service.onDestroy();
        assertNotNull(scheduler.getPendingJob(-20000));
        // The sub-jobs it started run to their end before the next test.
        java.util.concurrent.ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(
                app.device.info.BackgroundExecutor.class, "POOL");
        testsupport.Statics.waitFor(() -> pool.getActiveCount() == 0);
    }

    @Test
    public void deviceInfoProviderServesPovaAppsAndClientId() {
        context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE).edit()
                .putString("povaAppMap", "{\"com.example.a\":1}").putString("KEY_OF_CLIENT_ID", "client-7").commit();
        Robolectric.setupContentProvider(DeviceInfoProvider.class, "com.obdaza.DeviceInfoProvider");
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdaza.DeviceInfoProvider/povaApps"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("{\"com.example.a\":1}", c.getString(0));
        }
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdaza.DeviceInfoProvider/"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("client-7", c.getString(c.getColumnIndex("clientid")));
        }
    }

    @Test
    public void deviceActiveIsSentOncePerDayAndAMissedYesterdayAsInactive() {
        context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE).edit()
                .putString("track_active_day", "2000-01-01").commit();
        new DeviceActiveJob(null, context).run2();
        List<f_2.Event> sent = sent("ho_nu_dc_ep");
        assertEquals(2, sent.size());
        assertEquals(0, sent.get(0).data.getInt("net"));
        assertEquals(1, sent.get(1).data.getInt("net"));
        f_2.clearEvents();
        new DeviceActiveJob(null, context).run2();
        assertTrue(sent("ho_nu_dc_ep").isEmpty());
    }

    @Test
    public void statsAreUploadedOncePerDay() {
        context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE).edit().remove("key_of_upload_date").commit();
        StatsManager.instance = null;
        StatsManager.getInstance(context).record(new CommandEvent("c1", 1, "ok", "pin", 3, "2.13", "v6"));
        new EventsUploadJob(null, context).run2();
        assertEquals(1, sent("hola_cmd_run_cnt").size());
        f_2.clearEvents();
        StatsManager.getInstance(context).record(new CommandEvent("c2", 1, "ok", "pin", 3, "2.13", "v6"));
        new EventsUploadJob(null, context).run2();
        assertTrue(sent("hola_cmd_run_cnt").isEmpty());
    }

    @Test
    public void functionStatusAndSettingsAreSentOncePerPeriod() {
        ShadowSystemProperties.override("ro.anti_theft", "1");
        new FunctionStatusJob(null, context).run2();
        new SettingsReporter(null, context).run2();
        assertEquals(13, sent("on_off_status").get(0).data.getParcelableArrayList("d").size());
        assertEquals(1, sent("track_setting_switch").size());
        assertEquals(1, sent("track_setting_switch").get(0).data.getBundle("safety_status").getInt("alarm"));
        f_2.clearEvents();
        new FunctionStatusJob(null, context).run2();
        new SettingsReporter(null, context).run2();
        assertTrue(f_2.events().isEmpty());
    }

    @Test
    public void aChangedAdvertisingIdIsSentOnlyWhenItChanges() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        try {
            AdvertisingIdClient.cachedAdvertisingId = "gaid-1";
            new GaidJob(null, context).run2();
            assertTrue(sent("id_change").isEmpty());
            AdvertisingIdClient.cachedAdvertisingId = "gaid-2";
            new GaidJob(null, context).run2();
            new GaidJob(null, context).run2();
            assertEquals(1, sent("id_change").size());
            assertEquals("gaid-1", sent("id_change").get(0).data.getString("pgid"));
        } finally {
            AdvertisingIdClient.cachedAdvertisingId = null;
        }
    }

    @Test
    public void cleanFileJobRunsOnlyBelowOs7AndTurnsTrackingOff() {
        assertFalse(SubJobFactory.createNotifyJobs(null, context).stream().anyMatch(j -> j instanceof CleanFileJob));
        ShadowSystemProperties.override("ro.tranos.version", "xos6.1.0");
        try {
            List<SubJob> jobs = SubJobFactory.createNotifyJobs(null, context);
            assertTrue(jobs.get(jobs.size() - 1) instanceof CleanFileJob);
            jobs.get(jobs.size() - 1).run2();
            f_2.clearEvents();
            AthenaDelegator.getInstance(context).trackDeviceActive(true);
            assertTrue(sent("ho_nu_dc_ep").isEmpty());
        } finally {
            f_2.B(true);
            testsupport.Statics.reset(DeviceInfo.class, "cachedOsVersion");
        }
    }
}
