/*
 * Configures one POST request that sends encrypted device identifiers to a settings endpoint and
 * stores the decrypted reply. The RequestConfig methods supply the URL, the body, the headers and
 * the method. parseResult handles the response body: it checks the envelope, decrypts data when
 * flagged, writes the result through the ValueStore callback, then announces the change with a
 * local broadcast and a content notification. The host, and with it the URL and the verified host,
 * is chosen once in the constructor from the test API setting.
 */
package gardevan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.util.ArrayMap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import app.store.ValueStore;
import jobs.BuildInfo;
import jobs.Obdaza;
import net.garrobex.RequestConfig;

import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GardeVanRequest implements RequestConfig {

    /**
     * Used by both encrypt and decrypt and read from Obdaza.getHostUrl when the class loads. Its
     * bytes must be a valid AES key length, or both methods return null.
     */
    private static final String encryptKey = Obdaza.getHostUrl();
    private final String url;
    private String host = "settings.vendor.example";
    private final Context context;
    private String parameters;
    private final ValueStore<String> callback;
    private final String source;

    public GardeVanRequest(Context context, ValueStore<String> callback, String source) {
        if ("test".equals(Obdaza.testApi)) {
            host = "test-settings.vendor.example";
        } else if ("preview".equals(Obdaza.testApi)) {
            host = "staging.vendor.example";
        } else {
            host = "settings.vendor.example";
        }
        url = "https://" + host + "/OSFeature/api/gardeVan/get";
        this.context = context;
        this.callback = callback;
        // A null source becomes re; source appears only in parseResult's debug log.
        if (source == null) source = "re";
        this.source = source;
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, decrypts it with AES/ECB/PKCS5Padding and
     * reads the result as UTF-8. Any failure, such as a bad key or bad padding, is logged and
     * returns null.
     */
    private String decrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), "utf-8");
        } catch (Exception e) {
            Log.i("TPMS", "decrypt", e);
            return null;
        }
    }

    /**
     * Encrypts the platform-default bytes of content and returns Base64 text, or null on any
     * failure.
     */
    private String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] cipherText = cipher.doFinal(content.getBytes());
            byte[] encoded = Base64.getEncoder().encode(cipherText);
            return new String(encoded, "utf-8");
        } catch (Exception e) {
            Log.i("TPMS", "encrypt", e);
            return null;
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getParams() {
        // The body is built once and cached, so identifiers are read and the tracking event sent
        // only on the first call. If building throws partway, the cached body is encryptParams as
        // far as it got, possibly an empty object.
        if (parameters == null) {
            JSONObject parameter = new JSONObject();
            JSONObject encryptParams = new JSONObject();
            String imei = DeviceInfo.getDeviceId3(context);
            String sn = Build.getSerial();
            String cpuId = app.athena.DeviceInfo.getCpuId(context);
            try {
                parameter.put("gaid", DeviceInfo.getAdvertisingId(context));//google advertising id
                parameter.put("imei", imei == null ? "" : imei);
                parameter.put("sn", sn);
                parameter.put("cpuid", cpuId);
                parameter.put("osVersion", DeviceInfo.getOsVersionCached());
                parameter.put("softwareVersion", Build.DISPLAY);
                parameter.put("appVersion", BuildInfo.getVersionName());//app versionName
                parameter.put("appVersionCode", BuildInfo.getVersionCode());//app versionCode
                // The whole plain JSON object is encrypted and sent as the single field
                // encryptContent.
                String encryptedStr = encrypt(parameter.toString(), encryptKey);
                encryptParams.put("encryptContent", encryptedStr);
                //record track event
                AthenaDelegator.getInstance(context).trackDeviceIdRequest(imei, cpuId, sn, "");
            } catch (JSONException e) {
                Log.e("GardeVanRequest", "getParameter: build parameter filed! e = " + e.getMessage());
            } catch (Exception e) {
                Log.e("GardeVanRequest", "getParameter: a exception !!! " + e);
            }
            if (Obdaza.debug) {
                Log.e("GardeVanRequest", "paramters=" + parameter.toString() + "," + encryptParams.toString());
            }
            parameters = encryptParams.toString();
        }
        return parameters;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getHeaders() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("Content-Type", "application/json");
        return map;
    }

    /**
     * The same host chosen in the constructor.
     */
    @Override
    public String getVerifyHost() {
        return host;
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onErrorCode(int code) {
        Log.d("TPMS", "onErrorCodeReceived code = " + code);
        AthenaDelegator.getInstance(context).trackDeviceIdResult("failure", 0, code + "");
    }

    @Override
    public boolean parseResult(final String result) {
        // Returns false for empty input, a missing status, message or data field, a status other
        // than 200, failed decryption or a failed write. Only a stored result returns true.
        if (result == null || result.isEmpty()) {
            Log.w("GardeVanRequest", "analysisResult: result is empty");
            return false;
        }
        if (Obdaza.debug)
            Log.d("TPMS", "GardeVanRequest analysisResult: original result : " + result + ", source = " + source);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.has("status") || !jsonObject.has("message") || !jsonObject.has("data")) {
                Log.w("GardeVanRequest", "analysisResult: result error");
                return false;
            }
            int code = jsonObject.getInt("status");
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("GardeVanRequest", "analysisResult: result code = " + code + ",msg = " + jsonObject.getString("message"));
                AthenaDelegator.getInstance(context).trackDeviceIdResult("failure", 0, code + "");
                return false;
            }
            // data is only decrypted when the response flags it as encrypted
            int encryptContent = 0;
            String realData = jsonObject.getString("data");
            if (jsonObject.has("encryptContent")) {
                encryptContent = jsonObject.optInt("encryptContent", 1);
            }
            if (encryptContent == 1) {
                String data = jsonObject.getString("data");
                realData = decrypt(data, encryptKey);
            }
            if (Obdaza.debug) {
                Log.i("GardeVanRequest", "realData = " + realData);
            }
            if (realData == null) return false;
            boolean success;
            // Writes from every instance are serialized on the class lock.
            synchronized (GardeVanRequest.class) {
                success = callback.write(realData);
            }
            if (!success) {
                Log.w("GardeVanRequest", "analysisResult: save data filed");
                AthenaDelegator.getInstance(context).trackDeviceIdResult("failure", 0, "-1");
                return false;
            } else {
                final UserManager userManager = (UserManager)
                        context.getSystemService(Context.USER_SERVICE);
                // Only the system user gets the local gardevan_update broadcast; the content
                // notification below goes out for every user.
                if (userManager.isSystemUser()) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("gardevan_update"));
                }
                //notify tpms id update
                Uri uri = Uri.parse("content://com.obdaza.DeviceInfoProvider2");
                context.getContentResolver().notifyChange(uri, null);
            }
            AthenaDelegator.getInstance(context).trackDeviceIdResult("success", 0, "2" + "00");
            return true;
        } catch (JSONException e) {
            Log.e("GardeVanRequest", "analysisResult: string2json error! e = " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onSuccess() {
        System.gc();
    }
}
