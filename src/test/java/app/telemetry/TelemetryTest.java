package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.ga.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.athena.ThreadUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelemetryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void drainIo() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        ThreadUtils.executeIo(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private f_2.Event last(String name) {
        f_2.Event found = null;
        for (f_2.Event e : f_2.events()) if (e.name.equals(name)) found = e;
        return found;
    }

    @Test
    public void relayedHeadsetBroadcastsGiveAnEarphonePeriodAndFirstBootIsMarked() throws Exception {
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        TelemetryManager.getInstance().initialize(context, false);
        drainIo();
        assertTrue(TelemetryManager.getInstance().getDcsPreferences().getBoolean("track_first_boot_info_done", false));
        f_2.clearEvents();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(context.getMainLooper()).idle();
        drainIo();
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(5));
        lbm.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(context.getMainLooper()).idle();
        drainIo();
        f_2.Event earphone = last("earphone");
        assertEquals(9999L, earphone.tid);
        assertTrue(earphone.data.getLong("dur") >= 3000);
    }
}
