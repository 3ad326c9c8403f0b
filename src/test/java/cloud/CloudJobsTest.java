package cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.guard.CommandManager;
import app.guard.HolaCommandsTest;
import app.guard.HolaUpdateJob;
import app.offer.OfferOpenConfigUpdateJob;
import app.offer.OfferPrefs;
import app.remote2.ConfigUpdateTask;
import app.seltalio.SeltaLioUpdateHandler;
import app.store.FileStore;
import app.tpms.config.ConfigUpdateService;
import cms.CmsConfigUpdateJob;
import cms.CmsRemoteDataManager;
import com.obdaza.cloudControl.Keys;
import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.hola.cms.bean.RuleListBean;
import com.transsion.track.offer.OfferConfigData;
import config.ConfigCenter;
import download.DownloadService;
import gardevan.GardeVanUpdateJob;
import jobs.Obdaza;
import store.TaskStore;
import testsupport.Statics;
import util.ContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs that fetch from the cloud, run against the stand-in servers: each stores what it was given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudJobsTest {
    private File answers;
    private CloudServers cloud;

    @After
    public void tearDown() {
        cloud.stop();
        Statics.reset(ConfigCenter.class, "stores");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        Statics.reset(CmsRemoteDataManager.class, "instance");
        Statics.reset(ConfigUpdateService.class, "instance");
        resetDownloads();
    }

    /** The download engine is set up once, with the context and proxy selector of its time. */
    private static void resetDownloads() {
        Statics.reset(DownloadService.class, "instance");
        Statics.reset(TaskStore.class, "instance");
        ReflectionHelpers.setStaticField(DownloadService.class, "started", false);
    }

    private void answer(String path, String content) throws Exception {
        File file = new File(answers, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void fetchingJobsStoreTheAnswers() throws Exception {
        Context app = HolaCommandsTest.setUpHola();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ContextHolder.init(app);
        Keys.set();
        System.setProperty("tpms.holaKey", Obdaza.getApiBaseUrl());
        System.setProperty("tpms.cloudKey", Obdaza.getHostUrl());
        System.setProperty("cloud.mqttPort", "0");
        answers = Files.createTempDirectory("answers").toFile();
        cloud = CloudServers.start(answers);
        System.clearProperty("cloud.mqttPort");
        Statics.reset(ConfigCenter.class, "stores");
        resetDownloads();

        byte[] apk = "palm id package".getBytes();
        answer("palm.apk", "palm id package");
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(apk), Base64.NO_WRAP);
        answer("OSFeature/api/config/push.json", "{\"upgrade\":\"yes\",\"version\":3,\"list\":[{\"name\":\"os_a\",\"value\":\"1\"},"
                + "{\"name\":\"os_palm_id_update\",\"value\":\"{\\\"versionCode\\\":6,\\\"apkUrl\\\":"
                + "\\\"https://update.example/palm.apk\\\",\\\"md5\\\":\\\"" + md5 + "\\\",\\\"dns\\\":\\\"\\\"}\"},"
                + "{\"name\":\"tpms_cms_config\",\"value\":\"{\\\"cms_switch\\\":1}\"},"
                + "{\"name\":\"os_tpms_polymeric_config\",\"value\":\"{\\\"feature_config\\\":{\\\"psoffer\\\":1}}\"}]}");
        answer("OSHola/appCommand-api/getApkCommandAble.json", "{\"result\":[" + HolaCommandsTest.command("f1", 1,
                "{\"name\":\"app_forcestop\",\"value\":1}") + "],\"removeIds\":[]}");
        String id = "{\"tpmsId\":\"t-1\",\"mid\":\"mid-1\"}";
        answer("OSFeature/api/gardeVan/get.json", id);
        answer("cms/msg/getMsgConfig.json", "{\"processControl\":{},\"appRuleList\":{\"appRule\":[],"
                + "\"generalRule\":{\"appTimeInterval\":600}},\"appWhiteList\":[],\"keywordsUrl\":[]}");
        answer("device/offer/config.json", "{\"addAppList\":[{\"id\":1,\"packageName\":\"a.one\"}]}");

        // OS config, which turns CMS and offers on, and the palm id update it names: downloaded and handed on.
        CmsRemoteDataManager.getInstance().create(app, null);
        ConfigUpdateService.getInstance().onServiceCreate(app);
        PackageInfo palm = new PackageInfo();
        palm.packageName = "tech.palm.id";
        palm.setLongVersionCode(5);
        shadowOf(app.getPackageManager()).installPackage(palm);
        String[] file = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                file[0] = intent.getStringExtra("file");
            }
        }, new IntentFilter("seltalio_update"));
        Statics.reset(SeltaLioUpdateHandler.class, "instance");
        SeltaLioUpdateHandler.getInstance(app);
        boolean[] done = new boolean[2];
        new ConfigUpdateTask((job, success) -> done[0] = success, app).doJob();
        await(() -> done[0] && file[0] != null);
        assertEquals("1", RemoteConfigGetter.getConfig(app, "os_a"));
        assertTrue(OfferPrefs.isOpenEnabled(app));
        assertArrayEquals(apk, Files.readAllBytes(new File(file[0]).toPath()));

        new HolaUpdateJob(null, app, HolaUpdateJob.getCloudInterval(app)).run2();
        await(() -> {
            HolaCommandsTest.flush();
            return CommandManager.getInstance().getCommand("f1") != null;
        });

        new GardeVanUpdateJob((job, success) -> done[1] = success, app).doJob();
        await(() -> done[1]);
        assertEquals(id, new FileStore(app, "TPMS_ID").read());

        new CmsConfigUpdateJob(null, app).doJob();
        ConfigCenter cms = ConfigCenter.getInstance("com.obdaza.cms");
        await(() -> cms.contains("generalRule"));
        assertEquals(Integer.valueOf(600), ((RuleListBean.GeneralRule) cms.get("generalRule")).appTimeInterval);

        new OfferOpenConfigUpdateJob(null, app).doJob();
        ConfigCenter offer = ConfigCenter.getInstance("com.obdaza.offer.open");
        await(() -> offer.get("data") != null);
        assertEquals(List.of("a.one"), ((OfferConfigData) offer.get("data")).appList);
    }
}
