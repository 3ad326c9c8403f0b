package app.config;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import app.store.ValueStore;

import com.obdaza.cloudControl.RemoteConfigGetter;

import jobs.BuildInfo;
import jobs.Obdaza;

import net.garrobex.RequestConfig;

import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OsConfigRequest implements RequestConfig {

    private final String pushKeyUrl;
    private final String pushUrl;
    private Context context;
    private ValueStore<String> storage;
    OsConfig localConfig;
    OsConfig pendingConfig;
    private String cachedParams;
    //请求来源，默认为"re"
    private String source;
    //参数加解密使用的AES密钥
    private static final String aesKey = Obdaza.getHostUrl();
    private String host = "cloud.example";

    public OsConfigRequest(Context context, ValueStore<String> storage, String source) {

        if ("test".equals(Obdaza.testApi)) {
            host = "test-cloud.example";
        } else if ("preview".equals(Obdaza.testApi)) {
            host = "preview-cloud.example";
        } else {
            host = "cloud.example";
        }
        pushUrl =  "https://" + host +   "/OSFeature/api/config/push";
        pushKeyUrl =  "https://" + host +  "/OSFeature/api/config/push/key";
        this.context = context;
        this.storage = storage;
        if (source == null) {
            this.source = "re";
        } else {
            this.source = source;
        }
    }

    private String decrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] recoveredBytes = cipher.doFinal(Base64.getDecoder().decode(data));
            return new String(recoveredBytes, "utf-8");
        } catch (Exception e) {
            Log.i("TPMS", "decrypt", e);
            return null;
        }
    }

    private String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] bytes = cipher.doFinal(data.getBytes());
            bytes = Base64.getEncoder().encode(bytes);
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            Log.i("TPMS", "encrypt", e);
            return null;
        }

    }


    private boolean updateLocal(JSONObject result) throws JSONException {
        if (result.getString("upgrade").equals("yes")) {
            pendingConfig = OsConfig.mergeUpgrade(result.toString(), localConfig);
            if (pendingConfig == null) {
                return false;
            }
            if (localConfig != null) {
                String removedKeys = TextUtils.join(",", pendingConfig.getRemovedKeys());
                //上报变更的关键字
                if (removedKeys.length() <= 4096) {
                    AthenaDelegator.getInstance(context).trackRemoteConfigKeys(
                            BuildInfo.VersionTags.versionPrefix, result.optInt("version"), removedKeys);
                }
            }
    
            return storage.write(pendingConfig.toJson());
        } else if (result.getString("upgrade").equals("no")) {        // 非全量也非增量，无需更新
            pendingConfig = localConfig;
            Log.i("OSConfigRequest", "updateLocal: local data up-to-data");
            return true;
        } else {
            Log.w("OSConfigRequest", "updateLocal: upgrade error");
            return false;
        }
    }

    @Override
    public String getUrl() {
        if ("test".equals(Obdaza.testApi)) {
            String key = DeviceInfo.getSystemProperty("debug.tpms.rc_test_key");
            if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
                return pushKeyUrl + "?key=" + key;
            }
        }
        return pushUrl;
    }

    @Override
    public String getParams() {
        if (cachedParams == null) {
            JSONObject parameter = new JSONObject();
            JSONObject encryptParameter = new JSONObject();
            localConfig = app.config.OsConfig.fromJson(storage.read());

            int version = localConfig == null ? 0 : localConfig.getVersion();

            String adId = app.device.info.DeviceInfo.getAdvertisingId(context);
            String lan = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            String bra = Build.BRAND;
            String md = Build.MODEL;
            String os = DeviceInfo.getOsVersionCached();
            String mcc = DeviceInfo.getMccWithCache(context);

            String imei = DeviceInfo.getDeviceId3(context);
            try {
                parameter.put("gaid", adId);
                parameter.put("mcc", mcc);
                parameter.put("language", lan);
                parameter.put("brand", bra);
                parameter.put("model", md);
                parameter.put("osVersion", os);
                parameter.put("androidVersion", Build.VERSION.SDK_INT);
                parameter.put("softwareVersion", Build.DISPLAY);
                parameter.put("imei", imei == null ? "" : imei);
                parameter.put("appVersion", BuildInfo.getVersionName());
                parameter.put("appVersionCode", BuildInfo.getVersionCode());
                parameter.put("tpmsVersion", BuildInfo.ChannelConfig.channel);
                parameter.put("dcsVersion", "3.0");
                parameter.put("sn", Build.getSerial());
                parameter.put("activeDays", Obdaza.daysSinceFirstBoot(context));
                parameter.put("cpuid", app.athena.DeviceInfo.getCpuId(context));
                parameter.put("pdName", Build.PRODUCT);
                SharedPreferences preferences = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
                String lastParams = preferences.getString("last_remote_config_parameter", "");
                String currentParams = parameter.toString();
                parameter.put("df", currentParams.equals(lastParams) ? 1 : 0);
                preferences.edit().putString("last_remote_config_parameter", currentParams).apply();
                parameter.put("version", version);
                parameter.put("encrypt", 1);
                encryptParameter.put("encryptContent", encrypt(parameter.toString(), aesKey));
            } catch (JSONException e) {
                Log.e("OSConfigRequest", "getParameter: build parameter filed!");
                if (Obdaza.debug) {
                    e.printStackTrace();
                }
            } catch(Exception e) {
                Log.e("OSConfigRequest", "getParameter: a exception !!! " + e);
            }
            if (Obdaza.debug) {
                Log.e("OSConfigRequest", "paramters=" + parameter.toString());
            }

            cachedParams = encryptParameter.toString();
        }
        return cachedParams;
    }

    @Override
    public void onSuccess() {

        if (context == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();

        Map<String, String> oldMap = localConfig == null ? Collections.emptyMap() : localConfig.getEntries();
        Map<String, String> newMap = pendingConfig == null ? Collections.emptyMap() : pendingConfig.getEntries();

        if (localConfig == pendingConfig) {
            Log.i("OSConfigRequest", "No need nofity data changed");
        } else {

            if (localConfig == null && newMap.containsKey("com_transsnet_store_tpai_switch")) {
                Log.i("OSConfigRequest", "notifyDataChanged PS");

                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.transsnet.store", "com.transsion.playautoinstall.services.PAIService"));
                    intent.putExtra("tpms_tpai_switch", newMap.get("com_transsnet_store_tpai_switch"));
                    context.startService(intent);
                } catch (Exception e) {
                    Log.e("OSConfigRequest", "" + e.getMessage());
                }
            }

            for (Iterator<Map.Entry<String, String>> iterator = newMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> newEntry = iterator.next();
                String key = newEntry.getKey();
                String newValue = newEntry.getValue();
                if (Obdaza.debug) {
                    Log.i("OSConfigRequest", "notifyDataChanged: key = " + key + ", newValue = " + newValue + ", oldValue = " + oldMap.get(key));
                }
                if (!newValue.equals(oldMap.get(key))) {
                    cr.notifyChange(RemoteConfigGetter.getUri(key), null);
                    RemoteConfigGetter.onConfigChanged(key, oldMap.get(key), newValue);
                }
                iterator.remove();
                oldMap.remove(key);
            }

            for (Map.Entry<String, String> oldEntry : oldMap.entrySet()) {
                String oldKey = oldEntry.getKey();
                String oldValue = oldEntry.getValue();
                String newValue = newMap.get(oldKey);
                if (Obdaza.debug) {
                    Log.i("OSConfigRequest", "notifyDataChanged: key = " + oldKey + ", oldValue = " + oldValue + ", newValue = " + newValue);
                }
                if (!oldValue.equals(newValue)) {
                    cr.notifyChange(RemoteConfigGetter.getUri(oldKey), null);
                }
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "local_config_updated_action"));
            System.gc();
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new ArrayMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public String getVerifyHost() {
        return host;
    }

    @Override
    public void onError(int reason) {
        AthenaDelegator.getInstance(context).trackTpmsRemoteConfigFail(
                BuildInfo.VersionTags.versionPrefix, "2.13", DeviceInfo.readOsVersion(), Integer.toString(reason));
    }

    @Override
    public boolean parseResult(String resultStr) {
        if (resultStr == null || resultStr.isEmpty()) {
            Log.w("OSConfigRequest", "analysisResult: result is empty");
            return false;
        }
        if (Obdaza.debug) {
            Log.d("TPMS", "OSConfigRequest analysisResult: original result : " + resultStr
                + ", source = " + source);
        }
        try {
            JSONObject result = new JSONObject(resultStr);
            if (result.has("status") && result.has("message") && result.has("data")) {
                int code = result.getInt("status");
                if (code != 200) { //200 is success
                    Log.w("OSConfigRequest", "analysisResult: result code = " + code
                            + ",msg = " + result.getString("message"));
                    return false;
                }
                String data = result.getString("data");
                if (result.has("encryptContent") && result.getInt("encryptContent") == 1) {
                    data = decrypt(result.getString("data"), aesKey);
                    if (data == null) {
                        Log.w("OSConfigRequest", "analysisResult: decrypt data failed");
                        return false;
                    }
                }
                Log.i("OSConfigRequest", "realData = " + data);
                JSONObject realData = new JSONObject(data);
                boolean isUpdate = updateLocal(realData);
                if (!isUpdate) {
                    Log.w("OSConfigRequest", "analysisResult: save data filed");
                    return false;
                } else {
                    AthenaDelegator.getInstance(context).trackRemoteConfigResult(
                            BuildInfo.VersionTags.versionPrefix, realData.optInt("version"), source, "2.13", Build.PRODUCT);

                    return true;
                }
            } else {
                Log.w("OSConfigRequest", "analysisResult: result error");
            }
        } catch (JSONException e) {
            Log.e("OSConfigRequest", "analysisResult: string2json error! ");
            if (Obdaza.debug) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String getMethod() {
        return "POST";
    }
}
