package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Locale;

import app.text.LanguageDetector;
import app.text.Pair;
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
        Pair<String, String> result = LanguageDetector.detectLanguage("ab 中文");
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

    private static NetworkInfo connected(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkTypeCodesAndMccKeptForWhenNoOperatorIsSeen() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("01", DeviceInfo.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("02", DeviceInfo.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("04", DeviceInfo.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals("5G", DeviceInfo.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(DeviceInfo.getNetworkType(context));

        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("00101");
        assertEquals("1", DeviceInfo.getMccOrCountryCode(context));
        assertEquals("001", DeviceInfo.getMccWithCache(context));
        shadowOf(tm).setNetworkOperator("");
        shadowOf(tm).setNetworkCountryIso("us");
        assertEquals("001", DeviceInfo.getMccWithCache(context));
        assertEquals("310", DeviceInfo.getMccOrCountryCode(context));
    }

    @Test
    public void localeAndOsVersionFromTheirSources() {
        Configuration config = new Configuration();
        config.setLocale(Locale.US);
        assertEquals("en_US", DeviceInfo.getLocale(context.createConfigurationContext(config)));
        config.setLocale(Locale.FRENCH);
        assertEquals("fr", DeviceInfo.getLocale(context.createConfigurationContext(config)));

        ShadowSystemProperties.override("ro.os_product.version", "xos6.2.0");
        assertEquals(6, DeviceInfo.getOsVersionMajor());
        ShadowSystemProperties.override("ro.tranos.version", "hios13.1.0");
        assertEquals(13, DeviceInfo.getOsVersionMajor());
        ShadowSystemProperties.override("ro.tranos.version", "hiosX.1");
        assertEquals(Integer.MAX_VALUE, DeviceInfo.getOsVersionMajor());
    }
}
