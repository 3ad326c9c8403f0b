/*
 * Requests a token for the bean passed in by POSTing its mid, AES-encrypted into encryptContent,
 * to a host chosen from Obdaza.testApi. parseResult validates the reply and decrypts its data when
 * flagged. It then stores the token on that same bean, writes the bean as Gson JSON into the
 * ValueStore callback, and hands it to MqttManager only after that write succeeds. getParams
 * builds its body once and caches it, and requests and replies share the static aesKey.
 */
package mqtt;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.obdaza.cloudControl.gardevan.GardeVanBean;

import net.garrobex.RequestConfig;
import jobs.Obdaza;
import app.store.ValueStore;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttTokenRequest implements RequestConfig {

    private final String url;
    /**
     * Shared by encrypt and decrypt, so replies are decrypted with the key that encrypted
     * requests; read once at class initialization.
     */
    private final static String aesKey = Obdaza.getHostUrl();
    private GardeVanBean gardeVan;
    private final ValueStore<String> callback;
    private final String source;
    private final Context context;
    private String host = "configuration.os-vendor.example";
    private String cachedParameters;

    public MqttTokenRequest(Context context, GardeVanBean gardeVan, ValueStore<String> callback, String source) {
        if ("test".equals(Obdaza.testApi)) {
            host = "test-configuration.os-vendor.example";
        } else if ("preview".equals(Obdaza.testApi)) {
            host = "mi-pre.preview-host.example";
        } else {
            host = "configuration.os-vendor.example";
        }
        url = "https://" + host +
                "/OSFeature/mqtt/token";
        this.context = context;
        this.gardeVan = gardeVan;
        this.callback = callback;
        // A null source becomes "re"; source appears only in the debug log of parseResult.
        if (source == null) {
            this.source = "re";
        } else {
            this.source = source;
        }
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts and strips padding. It returns null on any
     * failure, such as invalid Base64, a bad key length or wrong padding, with the key bytes and
     * plaintext decoded as in encrypt.
     */
    private String decrypt(String value, String decryptKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(value));
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            Log.i("TPMS", "decrypt", e);
            return null;
        }
    }

    private String encrypt(String value, String encryptKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = Base64.getEncoder().encode(cipher.doFinal(value.getBytes()));
            return new String(bytes, "utf-8");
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
        if (cachedParameters == null) {
            JSONObject parameter = new JSONObject();
            JSONObject parame = new JSONObject();
            try {
                // gardeVan.mid is read only on the first call, because the body is cached below; a
                // later change to mid does not reach the request.
                parameter.put("clientId", this.gardeVan.mid);
                parame.put("encryptContent", encrypt(parameter.toString(), aesKey));
            } catch (JSONException e1) {
                Log.e("MqttTokenRequest", "getParameter: build parameter filed!");
                if (Obdaza.debug) {
                    e1.printStackTrace();
                }
            } catch (Exception e2) {
                Log.e("MqttTokenRequest", "getParameter: a exception !!! " + e2);
            }

            if (Obdaza.debug) {
                Log.e("MqttTokenRequest", "paramters=" + parameter.toString() + "," + parame.toString());
            }

            // Cached even after a caught exception, so a failed build is not retried for this
            // instance.
            cachedParameters = parame.toString();
        }
        return cachedParameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        ArrayMap<String, String> header = new ArrayMap<>();
        header.put("Content-Type", "application/json");
        return header;
    }

    @Override
    public String getMethod() {
        return "POST";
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
        Log.d("TPMS", "onErrorCodeReceived code = " + code);
    }

    @Override
    public void onError(int i) {

    }

    @Override
    public boolean parseResult(String result) {
        if (result == null || result.isEmpty()) {
            Log.w("MqttTokenRequest", "analysisResult: result is empty");
            return false;
        }

        if (Obdaza.debug) {
            Log.d("TPMS", "MqttTokenRequest analysisResult: original result : " + result + ", source = " + source);
        }
        try {
            JSONObject json = new JSONObject(result);

            // Unlike the receipt reply, data is required here too, since the token is read from
            // it.
            if (!json.has("status") || !json.has("message") || !json.has("data")) {
                Log.w("MqttTokenRequest", "analysisResult: result error");
                return false;
            }
            int status = json.getInt("status");
            if (status != 200) {
                Log.w("MqttTokenRequest", "analysisResult: result code = " + status + ",msg = " + json.getString("message"));
                return false;
            }

            String data = json.getString("data");
            // the payload is AES-encrypted when the response flags it so
            if (json.has("encryptContent") && json.optInt("encryptContent", 1) == 1) {
                data = decrypt(json.getString("data"), aesKey);
            }
            if (Obdaza.debug) {
                Log.i("MqttTokenRequest", "realData = " + data);
            }
            // Null here only when decrypt failed, which yields false without touching the bean.
            if (data != null) {
                JSONObject dataJson = new JSONObject(data);
                // getString throws when token is missing, and the catch returns false. The token
                // is set on the caller's bean before the save, so it stays set even if the write
                // fails.
                gardeVan.token = dataJson.getString("token");

                // A false from write keeps MqttManager from receiving the bean; true both stores
                // it and passes it on.
                boolean saveOk = callback.write(new Gson().toJson(gardeVan));
                if (!saveOk) {
                    Log.w("MqttTokenRequest", "analysisResult: save data failed");
                    return false;
                } else {
                    Log.w("MqttTokenRequest", "analysisResult: save data success");
                    MqttManager.getInstance(context).setGardeVanBean(gardeVan);
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            Log.e("MqttTokenRequest", "analysisResult: string2json error! ");
            if (Obdaza.debug) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
