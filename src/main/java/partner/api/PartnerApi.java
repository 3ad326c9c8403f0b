package partner.api;

import android.content.Context;

import com.google.gson.JsonObject;

import app.common.PartnerSp;
import app.common.PtLog;
import device.PartnerStateManager;
import okhttp3.Call;

/** Reports to the partner server and applies what it decides, through the device layer. */
public class PartnerApi {

    private static JsonObject deviceState() {
        JsonObject state = new JsonObject();
        state.addProperty("romVersion", PartnerStateManager.getInstance().getRomVersion());
        state.addProperty("deviceFlags", PartnerStateManager.getInstance().getDeviceFlags());
        return state;
    }

    private static ObjectCallback<JsonObject> logged(final String what) {
        return new ObjectCallback<JsonObject>() {
            @Override
            public void onError(Call call, int code, String message) {
                PtLog.logWarning("PartnerApi", what + " fail " + code + " " + message);
            }

            @Override
            public void onSuccess(Call call, JsonObject result) {
                PtLog.debugIfEnabled("PartnerApi", what + " " + result);
            }
        };
    }

    public static void reportPartnerState() {
        NetRequests.postJson(ApiUrls.stateUrl, deviceState(), logged("reportPartnerState"));
    }

    public static void reportAntiCrackingData() {
        NetRequests.postJson(ApiUrls.antiCrackingUrl, deviceState(), new ObjectCallback<JsonObject>() {
            @Override
            public void onError(Call call, int code, String message) {
                PtLog.logWarning("PartnerApi", "reportAntiCrackingData fail " + code + " " + message);
            }

            @Override
            public void onSuccess(Call call, JsonObject result) {
                PartnerSp.getInstance().putBoolean("anti_cracking_need", false);
            }
        });
    }

    /** Turns partner control off on the device; remembered once the device layer did it. */
    public static void disableDevice() {
        int ret = PartnerStateManager.getInstance().disableDevice();
        PtLog.logDebugAlways("PartnerApi", "disableDevice ret " + ret);
        if (ret == 0) {
            PartnerSp.getInstance().putBoolean("disable_partner_check_success", true);
        }
    }

    /** Fetches the partner config for this device and keeps it. */
    public static void loadConfig(Context context) {
        JsonObject request = deviceState();
        request.addProperty("packageName", context.getPackageName());
        NetRequests.postJson(ApiUrls.configUrl, request, new ObjectCallback<JsonObject>() {
            @Override
            public void onError(Call call, int code, String message) {
                PtLog.logWarning("PartnerApi", "loadConfig fail " + code + " " + message);
            }

            @Override
            public void onSuccess(Call call, JsonObject result) {
                PartnerSp.getInstance().putString("partner_config", String.valueOf(result));
            }
        });
    }
}
