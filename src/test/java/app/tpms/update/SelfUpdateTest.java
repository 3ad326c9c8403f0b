package app.tpms.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Statics.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.info.BackgroundExecutor;
import app.keepalive2.TpmsService;
import com.obdaza.cloudControl.Keys;
import com.obdaza.cloudControl.RemoteConfigGetter;
import config.LoopbackHttps;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import testsupport.Statics;
import util.ContextHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Self-update: the update keys start a download with the download engine and an install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelfUpdateTest {
    private Application application;
    private LoopbackHttps cdn;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        ContextHolder.init(application);
        Keys.set();
        cdn = new LoopbackHttps("update.example");
        // the download engine builds its client (with the proxy of that time) once per process
        Statics.reset(download.DownloadService.class, "started");
        Statics.reset(LocalBroadcastManager.class, "mInstance");
        // the update singletons keep the preferences and listeners of the test that made them
        Statics.reset(UpdatePrefs.class, "instance");
        Statics.reset(UpdateManager.class, "instance");
        Statics.reset(UpdateManager2.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        Statics.reset(TpmsService.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        cdn.close();
        Statics.reset(TpmsService.class, "instance");
    }

    private String serve(String path, byte[] apk) throws Exception {
        cdn.answer(path, new MockResponse().setBody(new Buffer().write(apk)));
        return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(apk), Base64.NO_WRAP);
    }

    /** The app's own package archive, made as the build makes target/resources.ap_, with the version the update announces. */
    private static byte[] archive(long versionCode) throws Exception {
        File apk = File.createTempFile("tpms", ".apk");
        apk.deleteOnExit();
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath(), "--version-code",
                String.valueOf(versionCode), "--replace-version").inheritIO().start().waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private static String update(long versionCode, String url, String md5) throws Exception {
        return new JSONObject().put("versionCode", versionCode).put("apkUrl", url).put("md5", md5)
                .put("dns", "").toString();
    }

    @Test
    public void updateConfigDownloadsThePackageAndInstallsItAtScreenOff() throws Exception {
        byte[] apk = archive(70000000L);
        String md5 = serve("/tpms.apk", apk);
        UpdateManager2.getInstance().onServiceCreate(application);
        RemoteConfigGetter.onConfigChanged("os_tpms_update_8", null,
                update(70000000L, "https://update.example/tpms.apk", md5));
        UpdatePrefs prefs = UpdatePrefs.getInstance(application);
        waitFor(() -> "update_status_installing".equals(prefs.getString("update_status")));
        assertEquals("https://update.example/tpms.apk", prefs.getString("down_url"));
        assertArrayEquals(apk, Files.readAllBytes(new File(FileUtils.getUpdateDir(application), "tpms_new_pkg").toPath()));
        PackageInstaller installer = application.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());

        // the screen-off receiver is registered on the background thread after the status is set
        waitFor(() -> LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)));
        waitFor(() -> !installer.getAllSessions().isEmpty());
        assertEquals("com.obdaza", installer.getAllSessions().get(0).getAppPackageName());
        assertEquals(1, prefs.getInt("intall_count"));
        // the session is committed later in the same task on the background looper: left running,
        // the commit outlives the test and its failure stops that looper for the tests after it
        AtomicBoolean installed = new AtomicBoolean();
        BackgroundExecutor.getHandler().post(() -> installed.set(true));
        waitFor(installed::get);
    }

    @Test
    public void aDownloadWhoseMd5DoesNotMatchIsRefused() throws Exception {
        serve("/tpms.apk", archive(70000000L));
        TpmsService.getInstance().onServiceCreate(application);
        UpdateManager2.getInstance().onServiceCreate(application);
        RemoteConfigGetter.onConfigChanged("os_tpms_update_8", null,
                update(70000000L, "https://update.example/tpms.apk",
                        Base64.encodeToString(MessageDigest.getInstance("MD5").digest(new byte[1]), Base64.NO_WRAP)));
        File file = new File(FileUtils.getUpdateDir(application), "tpms_new_pkg");
        waitFor(file::exists);
        // the refused file is deleted 200 ms later on the background looper, whose clock the test moves
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return !file.exists();
        });
        assertEquals("update_status_downing", UpdatePrefs.getInstance(application).getString("update_status"));
        assertTrue(application.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void palmIdUpdateDownloadsAndHandsTheFileOn() throws Exception {
        PackageInfo palm = new PackageInfo();
        palm.packageName = "tech.palm.id";
        palm.setLongVersionCode(5);
        shadowOf(application.getPackageManager()).installPackage(palm);
        byte[] apk = "palm id package".getBytes();
        String md5 = serve("/palm.apk", apk);
        String[] file = new String[1];
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                file[0] = intent.getStringExtra("file");
            }
        }, new IntentFilter("seltalio_update"));
        app.seltalio.SeltaLioUpdateHandler.getInstance(application);
        RemoteConfigGetter.onConfigChanged("os_palm_id_update", null, update(6, "https://update.example/palm.apk", md5));
        waitFor(() -> file[0] != null);
        assertArrayEquals(apk, Files.readAllBytes(new File(file[0]).toPath()));
    }
}
