package galretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalretroManagerTest {
    private static final String KEY = "os_galretro_service_config";

    @Test
    public void remoteSwitchEnablesAndDisablesTheUpgradeService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName service = new ComponentName("com.transsion.galretro", "com.transsion.galretro.upgrade.UpgradeService");
        shadowOf(pm).addServiceIfNotPresent(service);

        GalretroManager.getInstance().attachContext(app);
        // no stored config: the first read disables the service
        for (int i = 0; pm.getComponentEnabledSetting(service) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; i++) {
            if (i == 100) {
                fail("not disabled");
            }
            Thread.sleep(50);
        }

        RemoteConfigGetter.onConfigChanged(KEY, "0", "1");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(service));
        // a value other than "", "0" and "1" leaves the state as it is
        RemoteConfigGetter.onConfigChanged(KEY, "1", "2");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(service));
        RemoteConfigGetter.onConfigChanged(KEY, "2", "0");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(service));
    }
}
