package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.text.LanguageDetector;
import app.text.Pair2;
import util.TimeUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mccIsTheLowestForTheIsoAndExactCase() {
        assertEquals("310", MccMapper.getMccForIso("us"));
        assertEquals("", MccMapper.getMccForIso("US"));
        assertEquals("", MccMapper.getMccForIso(null));
    }

    @Test
    public void componentStateGoesThroughVendorAndPlatform() {
        ComponentName cn = new ComponentName(context, "com.obdaza.Missing");
        ComponentCompat.setComponentEnabled(context, cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals(302140, ComponentCompat.sdkVersion);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(cn));
    }

    @Test
    public void languageCountsIdeographsEachAndLetterRunsOnce() {
        Pair2<String, String> result = LanguageDetector.detectLanguage("ab 中文");
        assertEquals("ZH", result.first);
        assertEquals("EN", LanguageDetector.detectLanguage("hello world").first);
    }

    @Test
    public void packageUidAndProcessRole() {
        assertEquals(-1, PackageUtils.getUid(context, "no.such.pkg"));
        assertTrue(PackageUtils.getUid(context, context.getPackageName()) >= 0);
        assertTrue(NetworkState.checkFullMode(context));
        assertFalse(NetworkState.checkCloudMode(context));
    }

    @Test
    public void timeRangeRunsOverMidnight() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 23);
        c.set(java.util.Calendar.MINUTE, 30);
        assertTrue(TimeUtils.isInTimeRange("22:00", "06:00", c.getTimeInMillis()));
        assertFalse(TimeUtils.isInTimeRange("08:00", "12:00", c.getTimeInMillis()));
        assertTrue(TimeUtils.isToday(System.currentTimeMillis()));
    }
}
