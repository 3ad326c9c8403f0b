package app.keepalive;

import static app.guard.HolaCommandsTest.command;
import static app.guard.HolaCommandsTest.flush;
import static app.guard.HolaCommandsTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdaza.hola.widget.DialogActivity;
import com.obdaza.hola.widget.DialogContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.info.BackgroundExecutor;
import app.guard.AppService;
import app.guard.CommandManager;
import app.guard.HolaCommandsTest;
import control.BackgroundController;
import control.CommandListener;
import control.KeepAliveListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LimitAppCommandTest {
    private Context ctx;
    private final List<String> stopped = new ArrayList<>();
    private final List<CommandListener> listeners = new ArrayList<>();

    /** Stands for the keep-alive controller: records force stops and uid listeners. */
    private final BackgroundController controller = new BackgroundController() {
        public void sendCommand(String pkg) { stopped.add(pkg); }
        public void whitelistPackage(String pkg) { }
        public void keepAlive(int interval) { }
        public void releaseKeepAlive(int interval) { }
        public String queryState(int tag) { return ""; }
        public void addKeepAliveListener(KeepAliveListener l) { }
        public void removeKeepAliveListener(KeepAliveListener l) { }
        public void addCommandListener(CommandListener l) { listeners.add(l); }
        public void removeCommandListener(CommandListener l) { listeners.remove(l); }
    };

    @Before
    public void setUp() throws Exception {
        ctx = HolaCommandsTest.setUpHola();
        AppService.getInstance().setDelegate(controller);
    }

    private void push(String detail) throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command("l1", 1, detail) + "]", "[]"), "pu");
        flush();
    }

    @Test
    public void aForegroundAppIsStoppedAfterFiveMinutes() throws Exception {
        push("{\"name\":\"app_forcestop\",\"value\":1}");
        assertEquals(1, listeners.size());
        listeners.get(0).onUidChanged(10123, 1000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        flush();
        assertTrue(stopped.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        flush();
        assertEquals("com.target", stopped.get(0));
    }

    @Test
    public void goingToTheBackgroundCancelsTheStop() throws Exception {
        push("{\"name\":\"app_forcestop\",\"value\":1}");
        listeners.get(0).onUidChanged(10123, 1000);
        listeners.get(0).onUidChanged(1000, 10123);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        flush();
        assertTrue(stopped.isEmpty());
    }

    @Test
    public void aFreezeTipShowsAndItsYesFreezesTheApp() throws Exception {
        push("{\"name\":\"component_move_to_freezer_show_tip\",\"value\":1,\"max_showtips_time\":2}");
        listeners.get(0).onUidChanged(10123, 1000);

        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        DialogContent content = (DialogContent) shown.getSerializableExtra("content");
        assertEquals("com.target", content.pkgName);

        ctx.sendBroadcast(new Intent("com.obdaza.dialog").putExtra("button", 1));
        ShadowLooper.idleMainLooper();
        flush();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                ctx.getPackageManager().getApplicationEnabledSetting("com.target"));
        assertEquals(0, CommandManager.getInstance().getCommand("l1").getState());
        assertTrue(listeners.isEmpty());
    }

    @Test
    public void aTipShowsOncePerDay() throws Exception {
        push("{\"name\":\"app_forcestop_show_tip\",\"value\":1,\"max_showtips_time\":3}");
        listeners.get(0).onUidChanged(10123, 1000);
        ctx.sendBroadcast(new Intent("com.obdaza.dialog").putExtra("button", 0));
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        listeners.get(0).onUidChanged(10123, 1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void enablingMovesAnAppOutOfTheFreezer() throws Exception {
        ctx.getPackageManager().setApplicationEnabledSetting("com.target",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        push("{\"name\":\"component_move_out_freezer\",\"value\":1}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                ctx.getPackageManager().getApplicationEnabledSetting("com.target"));
    }
}
