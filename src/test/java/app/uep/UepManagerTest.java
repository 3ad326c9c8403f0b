package app.uep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.device.info.BackgroundExecutor;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UepManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Statics.reset(UepManager.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        UepManager.getInstance().onServiceCreate(context);
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
    }

    private int afterSwitch(String status, String force) {
        RemoteConfigGetter.onConfigChanged("os_transsion_uep", null,
                "{\"status\":\"" + status + "\",\"force_flag\":\"" + force + "\"}");
        shadowOf(BackgroundExecutor.getHandler().getLooper()).idleFor(Duration.ofSeconds(21));
        return Settings.System.getInt(context.getContentResolver(), "user_experience", -1);
    }

    @Test
    public void switchWritesUserExperienceUnlessTheUserChoseAndItIsNotForced() {
        assertEquals(0, afterSwitch("0", "0"));
        assertEquals(1, afterSwitch("1", "0"));

        Settings.Global.putInt(context.getContentResolver(), "suw_terms_manual_experience", 1);
        assertEquals(1, afterSwitch("0", "0"));
        assertEquals(0, afterSwitch("0", "1"));
        // A value outside 0/1 is ignored.
        assertEquals(0, afterSwitch("2", "1"));
    }
}
