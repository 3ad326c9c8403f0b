package app.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.transsion.ga.f_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareSortManagerTest {

    @Test
    public void eachObservedSettingReachesItsTrackCall() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
        // singletons of earlier tests hold their own context and switch
        testsupport.Statics.reset(ShareSortManager.class, "instance");
        testsupport.Statics.reset(app.athena.AthenaDelegator.class, "instance");
        f_2.B(true);
        ShareSortManager.getInstance().onServiceCreate(app);
        String[][] changes = {
                {"os_start_share", "a:b:c", "share_panel_show"},
                {"os_finish_share", "a:b:c:d", "share_finish"},
                {"os_start_resolver", "a:b:c", "open_mode_panel"},
                {"os_app_list_sort", "a:b:c", "apply_list_sort"},
                {"os_resolver_click", "a,:b,:c,:d,:e,:f,:g,:h,:i", "open_mode_panel_cl"},
                {"share_finish", "a:b:c:d:e:f:g:h", "share_finish"},
                {"share_people", "a:b", "share_people"},
                {"share_secret_setting", "a:b:c", "share_secret_settting"},
                {"long_press_share", "a:b:c:d", "long_press_share"},
                {"long_press_open", "a:b", "long_press_open"},
                {"long_press_open", "a:b:c", null}, // wrong field count: no call
        };
        List<String> expected = new ArrayList<>();
        f_2.clearEvents();
        for (String[] change : changes) {
            Settings.Secure.putString(app.getContentResolver(), change[0], change[1]);
            shadowOf(Looper.getMainLooper()).idle();
            if (change[2] != null) {
                expected.add(change[2]);
            }
        }
        List<String> got = new ArrayList<>();
        for (f_2.Event event : f_2.events()) {
            // jobs of other tests may still report from the background executor
            if (expected.contains(event.name)) {
                got.add(event.name);
            }
        }
        assertEquals(expected, got);
        // The new tracker's start tasks write preferences: they finish before this test's environment goes.
        testsupport.Statics.waitForBackground();
    }
}
