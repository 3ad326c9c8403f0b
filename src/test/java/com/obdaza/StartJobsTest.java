package com.obdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import com.transsion.ga.f_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.athena.StatsManager;
import app.event.CommandEvent;
import app.store.FileStore;
import cloud.CloudServers;
import com.obdaza.cloudControl.RemoteConfigGetter;
import jobs.Obdaza;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the requests keep the key set at their first use, for the whole process
        com.obdaza.cloudControl.Keys.set();
    }

    @After
    public void tearDown() {
        // the test screen's server choice is process-wide: later tests use the release servers
        Obdaza.testApi = "release";
    }

    @Test
    public void dailyJobRunsEverySubJobAndFinishesOnceAllHave() throws Exception {
        // The stand-in servers answer the OS config and the GardeVan id; the other requests get 404.
        File answers = Files.createTempDirectory("answers").toFile();
        new File(answers, "OSFeature/api/config").mkdirs();
        new File(answers, "OSFeature/api/gardeVan").mkdirs();
        Files.writeString(new File(answers, "OSFeature/api/config/push.json").toPath(),
                "{\"upgrade\":\"yes\",\"version\":1,\"list\":[{\"name\":\"os_a\",\"value\":\"1\"}]}");
        Files.writeString(new File(answers, "OSFeature/api/gardeVan/get.json").toPath(), "{\"tpmsId\":\"t-1\"}");
        System.setProperty("tpms.cloudKey", Obdaza.getHostUrl());
        System.setProperty("cloud.mqttPort", "0");
        CloudServers cloud = CloudServers.start(answers);
        System.clearProperty("cloud.mqttPort");
        start.Start.fakeLockSettings();
        try {
            DailyJobService service = Robolectric.buildService(DailyJobService.class).create().get();
            assertTrue(service.onStartJob(null));
            Statics.waitFor(() -> shadowOf(service).getIsJobFinished());
            // The config sub-jobs stored what the servers gave.
            assertEquals("1", RemoteConfigGetter.getConfig(app, "os_a"));
            assertEquals("{\"tpmsId\":\"t-1\"}", new FileStore(app, "TPMS_ID").read());
            Statics.waitForBackground();
        } finally {
            cloud.stop();
            System.clearProperty("tpms.cloudKey");
        }
    }

    @Test
    public void testScreenOpensAndItsButtonsRunTheirActions() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        Obdaza.testApi = "release";

        ((RadioButton) activity.findViewById(R.id.radioButton_preview)).setChecked(true);
        assertEquals("preview", Obdaza.testApi);
        assertTrue(((TextView) activity.findViewById(R.id.server_info)).getText().toString().contains("preview"));

        // the tracker follows user_experience of the context it was first made with
        Statics.reset(app.athena.AthenaDelegator.class, "instance");
        Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
        f_2.clearEvents();
        // The usage service holds one session of the last few seconds, for every user.
        long now = System.currentTimeMillis();
        List<UsageEvents.Event> events = new ArrayList<>();
        for (int type : new int[]{UsageEvents.Event.ACTIVITY_RESUMED, UsageEvents.Event.ACTIVITY_PAUSED}) {
            UsageEvents.Event e = new UsageEvents.Event(type, now - (type == UsageEvents.Event.ACTIVITY_RESUMED ? 9000 : 4000));
            e.mPackage = "com.example.a";
            events.add(e);
        }
        ShadowServiceManager.addBinderService(Context.USAGE_STATS_SERVICE, IUsageStatsManager.class,
                (IUsageStatsManager) Proxy.newProxyInstance(IUsageStatsManager.class.getClassLoader(), new Class<?>[]{IUsageStatsManager.class},
                        (proxy, method, args) -> method.getName().equals("queryEventsForUser") ? new UsageEvents(events, new String[0]) : null));
        // The last day's usage and today's dual usage are sent.
        activity.findViewById(R.id.button_distribute).performClick();
        assertTrue(f_2.events().stream().anyMatch(e -> e.name.equals("as") && "com.example.a".equals(e.data.getString("qg"))));
        assertTrue(f_2.events().stream().anyMatch(e -> e.name.equals("dual_st") && "com.example.a".equals(e.data.getString("qg"))));
        // The held stats are sent.
        StatsManager.instance = null;
        StatsManager.getInstance(app).record(new CommandEvent("c1", 1, "ok", "pin", 3, "2.13", "v6"));
        activity.findViewById(R.id.flush_data).performClick();
        assertTrue(f_2.events().stream().anyMatch(e -> e.name.equals("hola_cmd_run_cnt")));

        com.transsion.app.ActivityManager.instance().keyguardFilters.clear();
        activity.resetKeyguard(null);
        assertEquals(2, com.transsion.app.ActivityManager.instance().keyguardFilters.size());
        // The new tracker's start tasks write preferences: they finish before this test's environment goes.
        Statics.waitForBackground();
    }
}
