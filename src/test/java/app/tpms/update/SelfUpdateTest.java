package app.tpms.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Statics.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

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
    }

    @After
    public void tearDown() throws Exception {
        cdn.close();
    }

    private String serve(String path, byte[] apk) throws Exception {
        cdn.answer(path, new MockResponse().setBody(new Buffer().write(apk)));
        return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(apk), Base64.NO_WRAP);
    }

    private static String update(long versionCode, String url, String md5) throws Exception {
        return new JSONObject().put("versionCode", versionCode).put("apkUrl", url).put("md5", md5)
                .put("dns", "").toString();
    }

    @Test
    public void updateConfigDownloadsThePackageAndInstallsItAtScreenOff() throws Exception {
        byte[] apk = "tpms package".getBytes();
        String md5 = serve("/tpms.apk", apk);
        UpdateManager2.getInstance().onServiceCreate(application);
        RemoteConfigGetter.onConfigChanged("os_tpms_update_8", null,
                update(70000000L, "https://update.example/tpms.apk", md5));
        UpdatePrefs prefs = UpdatePrefs.getInstance(application);
        waitFor(() -> "update_status_installing".equals(prefs.getString("update_status")));
        assertEquals("https://update.example/tpms.apk", prefs.getString("down_url"));
        assertArrayEquals(apk, Files.readAllBytes(new File(FileUtils.getUpdateDir(application), "tpms_new_pkg").toPath()));

        // the screen-off receiver is registered on the background thread after the status is set
        waitFor(() -> LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)));
        waitFor(() -> prefs.getInt("intall_count") == 1);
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
