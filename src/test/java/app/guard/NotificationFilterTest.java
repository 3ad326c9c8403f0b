package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import notification.limit.AppLimitDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationFilterTest {
    private Context ctx;
    private NotificationFilter filter;

    public static StatusBarNotification post(Context ctx, String channel, int flags) {
        Notification n = new Notification.Builder(ctx, channel).setContentTitle("Sale").setContentText("50% off today").build();
        n.flags |= flags;
        return new StatusBarNotification("com.target", "com.target", 7, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        filter = new NotificationFilter(ctx);
        HolaCommandsTest.flush();
    }

    private void configure(String json) throws InterruptedException {
        RemoteConfigGetter.onConfigChanged("com_obdaza_sys_noti_config", null, json);
        Thread.sleep(2);
    }

    @Test
    public void countsPerPackageAndBlocksPastTheNumber() throws Exception {
        configure("{\"sys_noti_switch\":1,\"sys_noti_limit_num_list\":[{\"pkg\":\"com.target\",\"num\":2,\"period\":1}]}");
        NotificationChannel news = new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT);
        assertFalse(filter.shouldBlock(post(ctx, "news", 0), news));
        assertFalse(filter.shouldBlock(post(ctx, "news", 0), news));
        assertTrue(filter.shouldBlock(post(ctx, "news", 0), news));
        assertEquals(2, new AppLimitDatabase(ctx).queryItem("com.target").getCount());
    }

    @Test
    public void aListedChannelIsBlockedAndOthersPass() throws Exception {
        configure("{\"sys_noti_switch\":1,\"sys_noti_limit_list\":[{\"pkg\":\"com.target\",\"ch\":\"promo\"}]}");
        assertTrue(filter.shouldBlock(post(ctx, "promo", 0),
                new NotificationChannel("promo", "Promo", NotificationManager.IMPORTANCE_DEFAULT)));
        assertFalse(filter.shouldBlock(post(ctx, "news", 0),
                new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT)));
    }
}
