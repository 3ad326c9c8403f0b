package com.obdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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


import config.LoopbackHttps;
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
        // Every request goes to a loopback server that answers 404.
        LoopbackHttps api = new LoopbackHttps();
        start.Start.fakeLockSettings();
        try {
            DailyJobService service = Robolectric.buildService(DailyJobService.class).create().get();
            assertTrue(service.onStartJob(null));
            Statics.waitFor(() -> shadowOf(service).getIsJobFinished());
            // The config sub-jobs did reach the (loopback) servers.
            assertTrue(api.requests.size() > 0);
            java.util.concurrent.ThreadPoolExecutor pool = org.robolectric.util.ReflectionHelpers.getStaticField(
                    app.device.info.BackgroundExecutor.class, "POOL");
            Statics.waitFor(() -> pool.getActiveCount() == 0);
        } finally {
            api.close();
        }
    }

    @Test
    public void testScreenOpensAndItsButtonsRunTheirActions() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        Obdaza.testApi = "release";

        ((RadioButton) activity.findViewById(R.id.radioButton_preview)).setChecked(true);
        assertEquals("preview", Obdaza.testApi);
        assertTrue(((TextView) activity.findViewById(R.id.server_info)).getText().toString().contains("preview"));

        Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
        f_2.clearEvents();
        activity.findViewById(R.id.log_long_min_main).performClick();
        activity.findViewById(R.id.check_app_job).performClick();
        activity.findViewById(R.id.button_distribute).performClick();
        activity.findViewById(R.id.flush_data).performClick();

        com.transsion.app.ActivityManager.instance().keyguardFilters.clear();
        activity.resetKeyguard(null);
        assertEquals(2, com.transsion.app.ActivityManager.instance().keyguardFilters.size());
    }
}
