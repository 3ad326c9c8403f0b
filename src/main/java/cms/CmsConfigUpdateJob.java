/*
 * Fetches the CMS configuration from a server and spreads it over the app's stores. run2 checks
 * readiness, and doJob reads and reports the CMS switch. Only when the switch is on does it post
 * device details as JSON to the config endpoint. The OkHttp callback parses the "data" object into
 * a CMSConfigBean and writes its parts to ConfigCenter, the notification rule store and
 * SlotManager, then reports which controls came back on. A failed request is reported and
 * announced with the local failure broadcast that CmsConfigManager turns into a retry.
 */
package cms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.obdaza.hola.cms.bean.CMSConfigBean;
import com.obdaza.hola.cms.bean.RuleListBean;
import com.obdaza.hola.cms.bean.ThresholdBean;
import com.transsion.kolun.SlotManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;

import jobs.Obdaza;
import jobs.PeriodicSubJob;
import jobs.SubJobListener;

import config.ConfigCenter;

public class CmsConfigUpdateJob extends PeriodicSubJob {
    static String TAG = "CMSConfigUpdateSubJob";
    private static String baseUrl;

    public CmsConfigUpdateJob(SubJobListener subJobListener, Context context) {
        // The period is 1000*60*60*12 = 43200000 ms. The name string identifies the job to the
        // base class.
        super(subJobListener, context, /* 12 h */1000 * 60 * 60 * 12, "cms_config_update");
        // baseUrl is static, so the most recently built job sets the host that getTestEnvFlag
        // reads everywhere in the process.
        if ("test".equals(Obdaza.testApi)) {
            baseUrl = "https://test-kernel.vendor.example"; // 灰度api url
        } else {
            baseUrl = "https://kernel.vendor.example"; // 正式api url
        }
        this.context = context;
    }

    private void getAllConfig() {
        // 拉取所有配置
        postRequest(baseUrl + "/cms/msg/getMsgConfig", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 联网拉取配置失败
                if (e instanceof SocketTimeoutException) {
                    reportFailure(0, e.getMessage());
                } else {
                    reportFailure(2, e.getMessage());
                }
                finish(true);
                // CmsConfigManager answers this broadcast with a delayed retry while it still has
                // retries left.
                sendConfigFailedBroadcast();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String response_json = response.body().string();
                // An empty body does nothing: there is no finish call, no failure report and no
                // retry broadcast.
                if (!TextUtils.isEmpty(response_json)) {
                    finish(true);
                    if (Obdaza.debug)
                        Log.d(TAG, "response: " + response_json);
                    try {
                        JSONObject jsonObject = new JSONObject(response_json);
                        String str = jsonObject.optString("data");
                        // optString gives "" when "data" is missing; Gson returns null for that,
                        // and the field reads below then throw into the catch as type 1.
                        CMSConfigBean cmsConfigBean = new Gson().fromJson(str, CMSConfigBean.class);
                        // 初始化控制相关配置
                        ConfigCenter.getInstance("com.obdaza.cms").put("processControl", cmsConfigBean.processControl);
                        
                        // The interceptor is built here only to reach its rule store; its
                        // constructor also initialises SlotManager.
                        NotificationInterceptor filter = new NotificationInterceptor(context);
                        // 初始化白名单相关配置
                        filter.updateAppWhiteList(cmsConfigBean.appWhiteList);
                        // 初始化 app 相关配置
                        filter.saveRules(cmsConfigBean.appRuleList);
                        
                        // 保存阈值配置
                        saveThreshold(cmsConfigBean.thresholdBean);

                        // 保存keyword_language
                        saveLanguageList(cmsConfigBean.keywordsUrl.toString());

                        // 保存通用规则
                        saveGeneralRule(cmsConfigBean.appRuleList.generalRule);

                        updateSlotConfig(cmsConfigBean.keywordsUrl.toString());

                        // 上报配置状态
                        reportProcessControl(cmsConfigBean);
                    } catch (Exception e) {
                        reportFailure(1, e.getMessage());
                        Log.w(TAG, "getAllConfig() onResponse: ", e);
                    }
                }
            }
        });
    }

    private String buildRequestBody() {
        // language is null when context is null; otherwise it is the locale language in lower
        // case, e.g. "en".
        String language = (context == null) ? null : context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String osVersion = DeviceInfo.getOsVersionCached();
        String country = SystemProperties.get("persist.sys.oobe_country");

        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("country", country);
        requestBody.put("language", language);
        requestBody.put("brand", brand);
        requestBody.put("model", model);
        requestBody.put("versionName", getVersionName(context));
        requestBody.put("versionCode", getVersionCode(context));
        requestBody.put("osVersion", osVersion);
        Gson gson = new Gson();
        return gson.toJson(requestBody);
    }

    /**
     * Returns "0" when ctx is null or the package lookup fails.
     */
    public static String getVersionCode(Context ctx) {
        int versionCode = 0;
        if (ctx != null) {
            PackageManager packageManager = ctx.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return String.valueOf(versionCode);
    }

    /**
     * Returns "" when ctx is null or the package lookup fails.
     */
    public static String getVersionName(Context ctx) {
        String versionName = "";
        if (ctx != null) {
            PackageManager packageManager = ctx.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public static String getTestEnvFlag() {
        // Before any job is built, baseUrl is null and the flag is "0".
        if (baseUrl != null && baseUrl.contains("test")) {
            return "1";
        }
        return "0";
    }

    // 封装的POST请求方法
    private void postRequest(String url, Callback callback) {
        // Builds a new client for each request. The call is enqueued, so the callback runs on an
        // OkHttp thread, not on the caller's thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), buildRequestBody()))
                .build();
        if (Obdaza.debug) {
            Log.d(TAG, "request url:" + request.url());
            // Builds the body a second time just for the log; both builds read the same device
            // values.
            Log.d(TAG, "requestBody:" + buildRequestBody());
        }
        client.newCall(request).enqueue(callback);
    }

    private void saveGeneralRule(RuleListBean.GeneralRule generalRule) {
        ConfigCenter.getInstance("com.obdaza.cms").put("generalRule", generalRule);
    }

    private void saveLanguageList(String language) {
        ConfigCenter.getInstance("com.obdaza.cms").put("languageList", language);
    }

    private void saveThreshold(ThresholdBean thresholdBean) {
        ConfigCenter.getInstance("com.obdaza.cms").put("threshold", thresholdBean);
    }

    private void sendConfigFailedBroadcast() {
        if (Obdaza.debug) Log.d(TAG, "sendCMSConfigFailedBroadcast");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local_cms_config_failed_action"));
    }

    private void reportProcessControl(CMSConfigBean cmsConfigBean) {
        // A control counts as on only when its value is 2. Example: appControl 2 and
        // appRepeatControl 1 report "1" and "0".
        String appControl = (cmsConfigBean.processControl.appControl == 2) ? "1" : "0";
        String appWhiteList = cmsConfigBean.appWhiteList.isEmpty() ? "0" : "1";
        String language = (cmsConfigBean.keywordsUrl == null) ? "0" : "1";
        String appRepeatControl = (cmsConfigBean.processControl.appRepeatControl == 2) ? "1" : "0";
        String appOneDayMaxControl = (cmsConfigBean.processControl.appOneDayMaxControl == 2) ? "1" : "0";
        String appTimeIntervalControl = (cmsConfigBean.processControl.appTimeIntervalControl == 2) ? "1" : "0";
        String appDisableShowTimeControl = (cmsConfigBean.processControl.appDisableShowTimeControl == 2) ? "1" : "0";

        AthenaDelegator.getInstance(context).trackCmsConfigResponse(appControl, appWhiteList, language, appRepeatControl, appOneDayMaxControl, appTimeIntervalControl, appDisableShowTimeControl);
    }

    private void reportFailure(int type, String message) {
        AthenaDelegator.getInstance(context).trackCmsAbnormalMsg(type, message, getTestEnvFlag());
    }

    @Override
    public void doJob() {
        // The switch is read from the preferences CmsRemoteDataManager writes. Its state is
        // tracked on every run, whether enabled or not.
        boolean cmsEnabled = CmsSwitch.isCmsEnabled(context);
        AthenaDelegator.getInstance(context).trackCmsEnableForJob(cmsEnabled ? "1" : "0", getTestEnvFlag());
        if (cmsEnabled) {
            getAllConfig();
        }
        // The request is asynchronous, so this runs as soon as it is queued, before any response
        // arrives.
        finish(true);
    }

    @Override
    public void run2() {
        // When not ready, nothing is fetched or tracked, and the job finishes with false.
        if (isReady()) {
            doJob();
        } else {
            if (Obdaza.debug)
                Log.i(CmsConfigUpdateJob.TAG, "" + getClass().getSimpleName() + " not ready!!!");
            finish(false);
        }
    }
    
    public void updateSlotConfig(String keyword) {
        SlotManager.getInstance().cleanCache();
        SlotManager.getInstance().upDataConfig(keyword);
    }
}
