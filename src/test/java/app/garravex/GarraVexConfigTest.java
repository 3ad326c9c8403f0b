package app.garravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** GarraVex: the cloud key os_lockscreen_pop sets the lock-screen pop block and filter lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarraVexConfigTest {

    @Test
    public void lockscreenPopConfigSetsTheBlockAndFilterLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PopDatabaseHelper db = PopDatabaseHelper.getInstance(app);
        GarraVexConfigManager.getInstance(app).registerDataObserver();
        RemoteConfigGetter.onConfigChanged("os_lockscreen_pop", null,
                "{\"os_lck_pop_block_list\":{\"block_add\":\"com.a,com.b\",\"block_del\":\"\"},"
                + "\"os_lck_pop_filter_list\":{\"filter_add\":\"com.f\",\"filter_del\":\"\"}}");
        for (int i = 0; i < 200 && db.getFilterList().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(db.getBlockList().containsAll(List.of("com.a", "com.b")));
        assertEquals(List.of("com.f"), db.getFilterList());

        RemoteConfigGetter.onConfigChanged("os_lockscreen_pop", null,
                "{\"os_lck_pop_block_list\":{\"block_add\":\"\",\"block_del\":\"com.a\"}}");
        for (int i = 0; i < 200 && db.getBlockList().contains("com.a"); i++) {
            Thread.sleep(50);
        }
        assertTrue(db.getBlockList().contains("com.b"));
        assertFalse(db.getBlockList().contains("com.a"));
    }
}
