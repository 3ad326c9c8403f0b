package app.keepalive;

import static app.guard.HolaCommandsTest.command;
import static app.guard.HolaCommandsTest.flush;
import static app.guard.HolaCommandsTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.hola.HolaNotificationProvider;
import com.obdaza.hola.ShortcutReceiver;
import com.obdaza.hola.widget.DialogActivity;
import com.transsion.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.guard.AppService;
import app.guard.CommandManager;
import app.guard.HolaCommandsTest;
import app.guard.NotificationFilter2;
import app.keepalive2.TpmsService;
import app.tpms.helper.TpmsAlarmHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HolaTipRulesTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = HolaCommandsTest.setUpHola();
        Statics.reset(NotificationFilter2.class, "instance");
    }

    private void push(String id, String detail) throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command(id, 1, detail) + "]", "[]"), "pu");
        flush();
    }

    @Test
    public void aPinRuleRanksThePackageOnTopUntilItIsLifted() throws Exception {
        push("p1", "{\"name\":\"pin_notification_to_top\",\"value\":1,\"notification_id\":\"\",\"notification_tag\":\"\"}");
        assertEquals(Integer.valueOf(0), NotificationManager.instance().ranking.get(".+\\|com.target\\|.+\\|.+\\|.+"));

        Robolectric.setupContentProvider(HolaNotificationProvider.class, "com.obdaza.hola.HolaNotificationProvider");
        try (Cursor c = ctx.getContentResolver().query(
                Uri.parse("content://com.obdaza.hola.HolaNotificationProvider/commands"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("p1", new JSONObject(c.getString(0)).getString("id"));
        }

        push("p1", "{\"name\":\"pin_notification_to_top\",\"value\":0,\"notification_id\":\"\",\"notification_tag\":\"\"}");
        assertTrue(NotificationManager.instance().ranking.isEmpty());
    }

    @Test
    public void aShortcutTipPinsAShortcutAndItsCallbackEndsTheTips() throws Exception {
        MockWebServer icons = new MockWebServer();
        icons.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'})));
        icons.start();
        try {
            TpmsService.getInstance().onServiceCreate(ctx);
            new TpmsAlarmHelper(ctx);
            AppService.getInstance().setDelegate(TpmsService.getInstance());
            Statics.reset(app.guard.CommandManager.class, "instance");
            CommandManager.getInstance().create(ctx, AppService.getInstance());
            push("s1", "{\"name\":\"create_shortcut_show_tip\",\"value\":1,\"max_showtips_time\":2,"
                    + "\"cmpName\":\"com.target.Main\",\"shortcut_title\":\"Scan\",\"shortcut_icon\":\""
                    + icons.url("/res/icon.png") + "\"}");
            Statics.waitFor(() -> new File(ctx.getFilesDir(), "hola_res/icon.png").exists());
            Thread.sleep(50);

            // The keep-alive tick checks each command; the shortcut command shows its tip.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.obdaza.wake_up_action").putExtra("interval", 60));
            ShadowLooper.idleMainLooper();
            Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
            ctx.sendBroadcast(new Intent("com.obdaza.dialog").putExtra("button", 1));
            ShadowLooper.idleMainLooper();

            // The launcher answers through the PendingIntent to ShortcutReceiver.
            ctx.sendBroadcast(new Intent(ctx, ShortcutReceiver.class).putExtra("id", "s1"));
            ShadowLooper.idleMainLooper();
            StringWriter dump = new StringWriter();
            CommandManager.getInstance().getCommand("s1").dump(new PrintWriter(dump));
            assertTrue(dump.toString().contains("mDone= true"));
        } finally {
            icons.shutdown();
        }
    }
}
