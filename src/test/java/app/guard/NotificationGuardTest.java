package app.guard;

import static app.guard.HolaCommandsTest.command;
import static app.guard.HolaCommandsTest.flush;
import static app.guard.HolaCommandsTest.reply;
import static app.guard.NotificationFilterTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.app.NotificationManager;
import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationGuardTest {
    private Context ctx;
    private final NotificationChannel news = new NotificationChannel("news", "News",
            android.app.NotificationManager.IMPORTANCE_DEFAULT);
    private final List<Notification> posted = new ArrayList<>();
    private final AtomicBoolean fetched = new AtomicBoolean();
    // The AI engine answers the whitelist fetch with no list (as a failed fetch leaves it), at
    // once: a failed fetch would retry for 30 s on a pool thread, into later tests.
    private final ApiChannel.ChannelCreator aiEngine = new ApiChannel.ChannelCreator() {
        public boolean shouldHandle(String channel) { return "AiEngine".equals(channel); }
        public String findServiceChannel(String apiName) { return null; }
        public InvokeChannel getChannel(String channel) {
            return (InvokeChannel) Proxy.newProxyInstance(InvokeChannel.class.getClassLoader(),
                    new Class<?>[]{InvokeChannel.class}, (p, m, a) -> {
                        if (!m.getName().equals("invokeApi")) return null;
                        fetched.set(true);
                        return ApiResponse.success(null);
                    });
        }
    };

    @Before
    public void setUp() throws Exception {
        ctx = HolaCommandsTest.setUpHola();
        Statics.reset(NotificationFilter2.class, "instance");
        NotificationManager.instance().enqueueListeners.clear();
        ApiChannel.getInstance().removeChannel("AiEngine");
        ApiChannel.getInstance().addChannelCreator(aiEngine);
        NotificationFilter2.getInstance().create(ctx, AppService.getInstance());
        List<NotificationManager.IEnqueueNotificationCallBack> hooks = NotificationManager.instance().enqueueListeners;
        Statics.waitFor(() -> !hooks.isEmpty() && fetched.get());
    }

    @After
    public void tearDown() {
        ApiChannel.getInstance().removeChannelCreator(aiEngine);
        ApiChannel.getInstance().removeChannel("AiEngine");
    }

    /** Enqueues through the vendor hook; the receipt records what was posted (null: dropped). */
    private Notification enqueue(StatusBarNotification sbn) {
        int before = posted.size();
        List<NotificationManager.IEnqueueNotificationCallBack> hooks = NotificationManager.instance().enqueueListeners;
        hooks.get(hooks.size() - 1).onNotifyNotification(sbn, news, 10123, posted::add, 1);
        flush();
        assertEquals(before + 1, posted.size());
        return posted.get(before);
    }

    private void rule(String detail) throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command("n1", 2, detail) + "]", "[]"), "pu");
        flush();
    }

    @Test
    public void withoutRulesANotificationIsPostedUnchanged() {
        StatusBarNotification sbn = post(ctx, "news", Notification.FLAG_ONGOING_EVENT);
        Notification out = enqueue(sbn);
        assertSame(sbn.getNotification(), out);
        assertEquals(Notification.FLAG_ONGOING_EVENT, out.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(0, out.extras.getInt("tran.ai_result", -1));
    }

    @Test
    public void aFakeNotificationPastItsLimitIsDropped() throws Exception {
        enqueue(post(ctx, "news", 0));
        RemoteConfigGetter.onConfigChanged("com_obdaza_sys_noti_config", null,
                "{\"sys_noti_switch\":1,\"sys_noti_limit_num_list\":[{\"pkg\":\"com.target\",\"num\":1,\"period\":1}]}");
        Thread.sleep(2);
        assertEquals(0x8000000, enqueue(post(ctx, "news", 0x8000000)).flags & 0x8000000);
        assertNull(enqueue(post(ctx, "news", 0x8000000)));
    }

    @Test
    public void aHideRuleHidesTheNotification() throws Exception {
        rule("{\"name\":\"hide_notifications\",\"value\":1,\"keyword\":[\"Sale\"]}");
        assertNull(enqueue(post(ctx, "news", 0)));
    }

    @Test
    public void aHideRuleWithAWindowOverMidnightHidesTheNotification() throws Exception {
        // 23:59 to 23:58 spans midnight, so every minute is inside it
        AppService.getInstance().reportEvent(ctx, reply("[" + command("n1", 2,
                "{\"name\":\"hide_notifications\",\"value\":1,\"keyword\":[\"Sale\"]}")
                .replace("\"clientExeStartTime\":\"\",\"clientExeEndTime\":\"\"",
                        "\"clientExeStartTime\":\"23:59\",\"clientExeEndTime\":\"23:58\"") + "]", "[]"), "pu");
        flush();
        assertNull(enqueue(post(ctx, "news", 0)));
    }

    @Test
    public void aPermanentNotificationTurnsNormal() throws Exception {
        rule("{\"name\":\"change_permanent_notification_to_normal\",\"value\":1}");
        Notification out = enqueue(post(ctx, "news", Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        assertEquals(0, out.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
    }

    @Test
    public void aBoxRuleSendsItToTheAiBox() throws Exception {
        rule("{\"name\":\"send_to_notification_filter\",\"value\":1,\"group\":[\"news\"]}");
        assertEquals("yes", enqueue(post(ctx, "news", 0)).extras.getString("os_aibox"));
    }
}
