/*
 * Builds a message-receipt request: a POST whose JSON body has one field, encryptContent, holding
 * the Base64 of the AES-encrypted JSON of clientId, messageId and applyDate. The constructor picks
 * the host from Obdaza.testApi, and that host feeds both getUrl and getVerifyHost. getParams
 * builds the body once and caches it. parseResult returns true only for a JSON reply with status
 * 200.
 */
package mqtt;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import net.garrobex.RequestConfig;
import jobs.Obdaza;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttReplyRequest implements RequestConfig {

    private final String url;
    /**
     * Static, so Obdaza.getHostUrl is read once at class initialization, and its string bytes are
     * the AES key for every instance.
     */
    private final static String aesKey = Obdaza.getHostUrl();
    private String messageId;
    private String clientId;
    private String applyDate;
    private final Context context;
    private String host = "configuration.os-vendor.example";
    private String cachedParameters;

    /**
     * Overwrites the field initializer: "test" and "preview" pick their own hosts, and any other
     * value, null included, keeps the default.
     */
    public MqttReplyRequest(Context context, String clientId, String messageId, String applyDate) {
        if ("test".equals(Obdaza.testApi)) {
            host = "test-configuration.os-vendor.example";
        } else if ("preview".equals(Obdaza.testApi)) {
            host = "mi-pre.preview-host.example";
        } else {
            host = "configuration.os-vendor.example";
        }
        url = "https://" + host +
                "/OSFeature/open-api/message/receipt";
        this.clientId = clientId;
        this.messageId = messageId;
        this.applyDate = applyDate;
        this.context = context;
    }

    /**
     * Returns Base64 ciphertext, or null on any failure, such as key bytes not 16, 24 or 32 long.
     * PKCS5 padding rounds up to 16-byte blocks: a 40-byte JSON string gives 48 bytes and 64
     * Base64 characters.
     */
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
        // If encrypt returned null, org.json removes the encryptContent key, so the cached body is
        // "{}" and later calls return it unchanged.
        if (cachedParameters == null) {
            JSONObject parameter = new JSONObject();
            JSONObject parame = new JSONObject();
            try {
                parameter.put("clientId", this.clientId);
                parameter.put("messageId", this.messageId);
                parameter.put("applyDate", this.applyDate);
                parame.put("encryptContent", encrypt(parameter.toString(), aesKey));
            } catch (JSONException e1) {
                Log.e("MqttReplyRequest", "getParameter: build parameter filed!");
                if (Obdaza.debug) {
                    e1.printStackTrace();
                }

            } catch (Exception e2) {
                Log.e("MqttReplyRequest", "getParameter: a exception !!! " + e2);
            }

            if (Obdaza.debug) {
                Log.e("MqttReplyRequest", "paramters=" + parameter.toString() + "," + parame.toString());
            }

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

    /**
     * False for a null or empty reply, missing status or message, status other than 200, or
     * unparsable text; {"status":200,"message":"ok"} gives true.
     */
    @Override
    public boolean parseResult(String result) {
        if (result == null || result.isEmpty()) {
            Log.w("MqttReplyRequest", "analysisResult: result is empty");
            return false;
        }

        if (Obdaza.debug) {
            Log.d("TPMS", "MqttReplyRequest analysisResult: original result : " + result);
        }
        try {
            JSONObject json = new JSONObject(result);

            if (!json.has("status") || !json.has("message")) {
                Log.w("MqttReplyRequest", "analysisResult: result error");
                return false;
            }
            // getInt throws JSONException for a non-numeric status, which the catch turns into
            // false.
            int status = json.getInt("status");
            if (status != 200) {
                Log.w("MqttReplyRequest", "analysisResult: result code = " + status + ",msg = " + json.getString("message"));
                return false;
            }

            return true;
        } catch (JSONException e) {
            Log.e("MqttReplyRequest", "analysisResult: string2json error! ");
            if (Obdaza.debug) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
