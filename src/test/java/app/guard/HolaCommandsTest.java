package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.device.info.BackgroundExecutor;
import config.LoopbackHttps;
import okhttp3.mockwebserver.RecordedRequest;
import app.device.info.DeviceInfo;
import app.store.AesCipher;
import jobs.Obdaza;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HolaCommandsTest {
    static final String HOLA_KEY = "0123456789abcdef";
    private Context ctx;

    /** The setup every hola test shares: keys, a target app and a fresh CommandManager. */
    public static Context setUpHola() throws Exception {
        Obdaza.setApiBaseUrl(HOLA_KEY);
        Obdaza.setServerUrl("https://local.test/" + "0123456789012345678901" + "fedcba9876543210");
        Statics.reset(CommandManager.class, "instance");
        Statics.reset(AppService.class, "instance");
        HolaCommand.lastDialogTime = 0;
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.target";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.target";
        info.applicationInfo.uid = 10123;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        CommandManager.getInstance().create(ctx, AppService.getInstance());
        return ctx;
    }

    public static String command(String id, int version, String detail) {
        return "{\"id\":\"" + id + "\",\"appPackageName\":\"com.target\",\"commandVersion\":" + version
                + ",\"clientExeStartTime\":\"\",\"clientExeEndTime\":\"\",\"commandDetail\":[" + detail + "]}";
    }

    static String enc(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HOLA_KEY.getBytes(), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes()));
    }

    static String dec(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HOLA_KEY.getBytes(), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(s)));
    }

    /** The server's reply: status 200 with the encrypted command and removed-id arrays. */
    public static String reply(String commands, String removeIds) throws Exception {
        return new JSONObject().put("status", 200).put("message", "ok")
                .put("result", enc(commands)).put("removeIds", enc(removeIds)).toString();
    }

    public static void flush() {
        shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        ctx = setUpHola();
    }

    private JSONArray stored(String id) throws Exception {
        return new JSONArray(AesCipher.decrypt(DeviceInfo.readFileToString(new File(ctx.getFilesDir(), "hola/" + id))));
    }

    @Test
    public void pushedConfigStoresUpdatesAndRemovesCommands() throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command("c1", 1,
                "{\"name\":\"component_move_to_freezer\",\"value\":1}") + "]", "[]"), "pu");
        flush();
        // The new LimitAppCommand runs at once: it freezes the app and is done (state 0).
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                ctx.getPackageManager().getApplicationEnabledSetting("com.target"));
        JSONArray saved = stored("c1");
        assertEquals("c1", saved.getJSONObject(0).getString("id"));
        assertEquals(0, saved.getJSONObject(1).getInt("state"));
        assertEquals(1, CommandManager.getInstance().getCommandIds().getInt("c1"));

        AppService.getInstance().reportEvent(ctx, reply("[" + command("c1", 2,
                "{\"name\":\"component_move_to_freezer\",\"value\":1}") + "]", "[]"), "pu");
        flush();
        assertEquals(2, CommandManager.getInstance().getCommand("c1").getCommandVersion());
        assertEquals(2, stored("c1").getJSONObject(0).getInt("commandVersion"));

        AppService.getInstance().reportEvent(ctx, reply("[]", "[\"c1\"]"), "pu");
        flush();
        assertNull(CommandManager.getInstance().getCommand("c1"));
        assertFalse(new File(ctx.getFilesDir(), "hola/c1").exists());
    }

    @Test
    public void theJobSendsTheDeviceDataAndStoresTheReply() throws Exception {
        LoopbackHttps https = new LoopbackHttps("config.example");
        try {
            https.answer("/OSHola/appCommand-api/getApkCommandAble", reply("[" + command("f1", 1,
                    "{\"name\":\"app_forcestop\",\"value\":1}") + "]", "[]"));
            new HolaUpdateJob(null, ctx, HolaUpdateJob.getCloudInterval(ctx)).run2();
            RecordedRequest request = https.requests.poll(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/OSHola/appCommand-api/getApkCommandAble", request.getPath());
            assertTrue(request.getHeader("sign").length() == 32);
            String form = dec(new JSONObject(request.getBody().readUtf8()).getString("encryptContent"));
            assertTrue(new JSONObject(form).has("commandVs"));
            flush();
            assertTrue(new File(ctx.getFilesDir(), "hola/f1").exists());
        } finally {
            https.close();
        }
    }

    @Test
    public void aStartLoadsTheStoredCommands() throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command("c2", 5,
                "{\"name\":\"app_forcestop\",\"value\":1}") + "]", "[]"), "pu");
        flush();
        Statics.reset(CommandManager.class, "instance");
        CommandManager.getInstance().create(ctx, AppService.getInstance());
        HolaCommand loaded = CommandManager.getInstance().getCommand("c2");
        assertEquals(5, loaded.getCommandVersion());
        assertEquals(1, loaded.getState());
    }

    @Test
    public void aCommandWithoutTimesRunsAllDay() throws Exception {
        AppService.getInstance().reportEvent(ctx, reply("[" + command("c3", 1,
                "{\"name\":\"component_move_to_freezer\",\"value\":1}")
                .replace("\"clientExeStartTime\":\"\",\"clientExeEndTime\":\"\",", "") + "]", "[]"), "pu");
        flush();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                ctx.getPackageManager().getApplicationEnabledSetting("com.target"));
    }

    @Test
    public void aStatusOtherThan200StoresNothing() throws Exception {
        assertFalse(new CommandRequest(ctx, "pu").parseResult(
                new JSONObject().put("status", 500).put("message", "busy").put("result", "").toString()));
        File[] files = new File(ctx.getFilesDir(), "hola").listFiles();
        assertTrue(files == null || files.length == 0);
    }
}
