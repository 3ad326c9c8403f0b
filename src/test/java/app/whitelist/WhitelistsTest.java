package app.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.obdaza.cloudControl.RemoteConfigGetter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import app.background.BackgroundWhitelist;
import app.device.info.BackgroundExecutor;
import app.preinstall.PrebuiltDataWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WhitelistsTest {

    @Test
    public void backgroundWhitelistSendsEachUidOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.example.a", "com.example.b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = 10200; // a shared uid
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Field f = BackgroundWhitelist.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        BackgroundWhitelist whitelist = BackgroundWhitelist.getInstance();
        Field uids = BackgroundWhitelist.class.getDeclaredField("whitelistedUids");
        uids.setAccessible(true);

        whitelist.whitelistPackage("com.example.a"); // before attachContext: dropped
        assertTrue(((List<?>) uids.get(whitelist)).isEmpty());
        whitelist.attachContext(app);
        whitelist.whitelistPackage("com.example.a");
        whitelist.whitelistPackage("com.example.b");
        whitelist.whitelistPackage("com.example.missing");
        assertEquals(Arrays.asList(10200), uids.get(whitelist));
    }

    @Test
    public void thunderbackWritesConfigOrArrays() {
        Application app = RuntimeEnvironment.getApplication();
        new ThunderbackWhitelist(app);
        String fromArrays = String.join(",", app.getResources().getStringArray(com.obdaza.R.array.thunderback_whitelist))
                + "," + String.join(",", app.getResources().getStringArray(com.obdaza.R.array.thunderback_whitelist_v4));
        assertEquals(fromArrays, Settings.Secure.getString(app.getContentResolver(), "os_whitelist_provider"));

        RemoteConfigGetter.onConfigChanged("os_thunderback_notification_whitelist", null, "com.example.a,com.example.b");
        assertEquals("com.example.a,com.example.b", Settings.Secure.getString(app.getContentResolver(), "os_whitelist_provider"));
    }

    @Test
    public void prebuiltDataReplacesOnlyAZeroFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File target = new File(app.getFilesDir(), "preinstall");
        File source = new File(app.getFilesDir(), "os_preinstall");
        Files.write(target.toPath(), "0\n".getBytes());
        Files.write(source.toPath(), "line1\nline2\n".getBytes());
        ShadowSystemProperties.override("ro.appsflyer.preinstall.path", target.getPath());
        ShadowSystemProperties.override("ro.os.appsflyer.preinstall.path", source.getPath());

        PrebuiltDataWriter.getInstance(app).attachContext(app);
        for (int i = 0; i < 300 && Files.readAllLines(target.toPath()).size() < 3; i++) {
            shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("line1", "line2", "***123%&*456#%7890&###"), Files.readAllLines(target.toPath()));

        Files.write(target.toPath(), "1\n".getBytes());
        PrebuiltDataWriter.getInstance(app).attachContext(app);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1"), Files.readAllLines(target.toPath()));
    }
}
