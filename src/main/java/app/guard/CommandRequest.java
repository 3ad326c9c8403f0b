package app.guard;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import app.device.info.Md5Hex;
import jobs.BuildInfo;
import jobs.Obdaza;
import net.garrobex.RequestConfig;

/**
 * request parameters and encryption as a request config
 *
 */
public class CommandRequest implements RequestConfig {
    private static final String secretKey = Obdaza.getApiBaseUrl();
    private Context context;
    private String host = "config.example";
    private final String url;
    private JSONObject commandVersions;
    private long timestamp;
    private String source;

    /**
     * decrypt data with the secret key
     */
    private String decrypt(String data, String s) {
        String result;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec sk = new SecretKeySpec(s.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, sk);
            result = new String(cipher.doFinal(Base64.getDecoder().decode(data)), "utf-8");
        } catch (Exception exp) {
            Log.i("TPMS", "decrypt", exp);
            return null;
        }
        return result;
    }

    /**
     * encrypt data with secret key
     */
    private String encrypt(String data, String s) {
        String result;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec sk = new SecretKeySpec(s.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            result = new String(Base64.getEncoder().encode(cipher.doFinal(data.getBytes())), "utf-8");
        } catch (Exception exp) {
            Log.i("TPMS", "encrypt", exp);
            return null;
        }
        return result;
    }

    public CommandRequest(Context ctx, String s) {
        if ("test".equals(Obdaza.testApi)) {
            host = "test-config.example";
        } else if ("preview".equals(Obdaza.testApi)) {
            host = "preview.example";
        }
        url = "https://" + host + "/OSHola/appCommand-api/getApkCommandAble";
        context = ctx;
        commandVersions = new JSONObject();
        timestamp = System.currentTimeMillis();
        if (s == null) {
            source = "re";
        } else {
            source = s;
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getParams() {
        JSONObject form = new JSONObject();
        JSONObject encrypt = new JSONObject();
        String gaid = DeviceInfo.getAdvertisingId(context);
        String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String osVersion = DeviceInfo.getOsVersionCached();
        String mcc = DeviceInfo.getMccWithCache(context);
        String operator = DeviceInfo.getNetworkOperator(context);
        String imei = DeviceInfo.getDeviceId3(context);
        String holaVersion = BuildInfo.ChannelConfig.channel;
        String platVersion = String.valueOf(CommandManager.sdkVersion);
        if (CommandManager.isCreated()) {
            commandVersions = CommandManager.getInstance().getCommandIds();
        }
        try {
            int ue = Settings.System.getInt(context.getContentResolver(), "user_experience", 0);
            form.put("ue", ue);
            form.put("gaid", gaid);
            form.put("mcc", (mcc == null) ? "" : mcc);
            form.put("operator", (operator == null) ? "" : operator);
            form.put("language", lang);
            form.put("brand", (brand == null) ? "" : brand.toLowerCase());
            form.put("model", model);
            form.put("osVersion", osVersion);
            form.put("softwareVersion", Build.DISPLAY);
            form.put("imei", (imei == null) ? "" : imei);
            form.put("commandVs", commandVersions);
            form.put("holaVersion", holaVersion);
            form.put("platVersion", platVersion);
            form.put("activeDays", Obdaza.daysSinceFirstBoot(context));
            form.put("cpuid", app.athena.DeviceInfo.getCpuId(context));
            form.put("pdName", Build.PRODUCT);
            form.put("appVersion", BuildInfo.getVersionName());
            form.put("appVersionCode", BuildInfo.getVersionCode());
            form.put("currentTime", timestamp);

            encrypt.put("encryptContent", encrypt(form.toString(), secretKey));
        } catch (JSONException e) {
            Log.e("TPMS", "getParameter: build parameter filed!");
            if (Obdaza.debug) {
                e.printStackTrace();
            }
        }
        if (Obdaza.debug) {
            Log.e("TPMS", "paramters=" + form.toString());
        }
        return encrypt.toString();
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("Content-Type", "application/json");
        map.put("sign", Md5Hex.md5Hex((timestamp + "Hola").getBytes()));
        return map;
    }

    @Override
    public String getVerifyHost() {
        return host;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onErrorCode(int code) {
        AthenaDelegator.getInstance(context).trackHolaRequested("",
                "HTTP" + code,
                0,
                "",
                BuildInfo.ChannelConfig.channel,
                "",
                "2.13",
                String.valueOf(CommandManager.sdkVersion));
    }

    @Override
    public void onError(int code) {
    }

    @Override
    public boolean parseResult(String s) {
        if (Obdaza.debug)
            Log.d("TPMS", "HolaConfigRequest: original result : " + s + ", source : " + source);
        if (TextUtils.isEmpty(s)) {
            Log.w("TPMS", "analysisResult: result is empty");
            return false;
        }
        try {
            JSONObject json = new JSONObject(s);
            if (!json.has("status") || !json.has("message") || !json.has("result")) {
                Log.w("TPMS", "analysisResult: result error");
                return false;
            }
            int code = json.getInt("status");
            if (code != 200) {
                Log.w("TPMS", "analysisResult: result code = " + code + ",msg = " + json.getString("message"));
                AthenaDelegator.getInstance(context).trackHolaRequestedSimple("",
                        code,
                        0,
                        BuildInfo.ChannelConfig.channel,
                        source,
                        "2.13",
                        String.valueOf(CommandManager.sdkVersion));
                return false;
            }
            String result = "[]";
            String ids = "[]";
            if (json.has("result")) {
                result = decrypt(json.getString("result"), secretKey);
            }
            if (json.has("removeIds")) {
                ids = decrypt(json.getString("removeIds"), secretKey);
            }
            onSuccess();
            if (Obdaza.debug) {
                Log.d("TPMS", "analysisResult: result is " + result);
                Log.d("TPMS", "analysisResult: removed ids " + ids);
            }
            CommandManager.getInstance().updateCommands(result, ids, source);
            return true;
        } catch (JSONException e) {
            Log.e("TPMS", "analysisResult", e);
            return false;
        }
    }
}
