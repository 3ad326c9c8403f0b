package app.athena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import com.transsion.ga.f_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.event.CommandEvent;
import app.event.NotificationStateEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(AthenaDelegator.class, "instance", null);
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        f_2.B(true);
        AthenaDelegator.getInstance(context);
        // the start tasks it hands to the background send events of their own
        testsupport.Statics.waitForBackground();
        StatsManager.instance = null;
        f_2.clearEvents();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (f_2.Event e : f_2.events()) names.add(e.name);
        return names;
    }

    @Test
    public void trackCallReachesTheAnalyticsOnlyWithUserExperienceOn() {
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        AthenaDelegator tracker = AthenaDelegator.getInstance(context);
        f_2.clearEvents();
        tracker.trackInstallInfo("com.example.app", "1.2", "1700000000000");
        f_2.Event event = f_2.events().get(0);
        assertEquals("isl", event.name);
        assertEquals(10257003L, event.tid);
        assertEquals("com.example.app", event.data.getString("qg"));
        assertEquals("1.2", event.data.getString("ve"));

        Settings.System.putInt(context.getContentResolver(), "user_experience", 0);
        shadowOf(context.getMainLooper()).idle();
        f_2.clearEvents();
        tracker.trackInstallInfo("com.example.app", "1.2", "1700000000000");
        assertTrue(f_2.events().isEmpty());
    }

    @Test
    public void statsAreSavedReloadedAsTheirClassesAndFlushedOnce() {
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        StatsManager stats = StatsManager.getInstance(context);
        stats.record(new CommandEvent("c1", 1, "ok", "pin", 3, "2.13", "v6"));
        stats.record(new CommandEvent("c1", 1, "ok", "pin", 3, "2.13", "v6"));
        stats.record(new NotificationStateEvent("com.example.app", true, 1, "chan", 3, "2.13", "v6", 1, "f"));
        shadowOf(ThreadUtils.getIoHandler().getLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(new File(context.getFilesDir(), "eventStats/stats").exists());

        StatsManager.instance = null;
        StatsManager reloaded = StatsManager.getInstance(context);
        AthenaDelegator.getInstance(context);
        f_2.clearEvents();
        reloaded.flush();
        List<String> names = names();
        assertTrue(names.toString(), names.contains("hola_cmd_run_cnt"));
        assertTrue(names.toString(), names.contains("hola_noti_total"));
        for (f_2.Event e : f_2.events()) {
            if (e.name.equals("hola_cmd_run_cnt")) assertEquals(2, e.data.getInt("cnt"));
        }

        shadowOf(ThreadUtils.getIoHandler().getLooper()).idleFor(Duration.ofMinutes(1));
        StatsManager.instance = null;
        f_2.clearEvents();
        StatsManager.getInstance(context).flush();
        assertFalse(names().contains("hola_cmd_run_cnt"));
    }
}
