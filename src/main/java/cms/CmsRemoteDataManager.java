/*
 * Listens for the remote "tpms_cms_config" value and stores its two CMS switches in the
 * "com.obdaza.cms" shared preferences that CmsSwitch reads. create registers a change listener and
 * also reads the current value on a background thread. Both paths lock this instance, and the
 * configChanged flag lets a pushed value win when it lands before the initial read.
 */
package cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import app.guard.AppService;

import jobs.Obdaza;

/**
 * 监听云控返回，并保存开关配置
 */
public class CmsRemoteDataManager extends AppService.ServiceModule {

    static final String TAG = "CMSRemoteDataManager";
    private static volatile CmsRemoteDataManager instance;
    private Context context;
    private boolean configChanged = false;

    /**
     * Double-checked locking on the volatile field gives one instance across threads.
     */
    public static CmsRemoteDataManager getInstance() {
        if (instance == null) {
            synchronized (CmsRemoteDataManager.class) {
                if (instance == null) {
                    instance = new CmsRemoteDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shares the instance lock with the background read in create, so setting the flag and parsing
     * happen as one step.
     */
    private synchronized void onConfigChanged(String key, String value) {
        configChanged = true;
        parseAndSaveConfig(value);
    }

    /**
     * 解析远端值
     * cms_switch : 1 表示总开关打开
     * @param value : 示例
     * "{
     *     "cms_switch": 1,
     *     "cms_algorithm_switch": 0
     *  }"
     */
    private void parseAndSaveConfig(String value) {
        if (TextUtils.isEmpty(value)) {
            Log.d(TAG, "parseContentAndSaveDataToSp: tpms_cms_config NotConfigured");
            return;
        }

        try {
            JSONObject configJson = new JSONObject(value);
            // A missing key falls back to 0 for either switch. Example: {"cms_switch":1} saves 1
            // and 0, and isCmsEnabled then returns true.
            int cmsSwitch = configJson.optInt("cms_switch", CmsSwitch.DEFAULT_CMS);
            int cmsAlgorithmSwitch = configJson.optInt("cms_algorithm_switch", CmsSwitch.DEFAULT_CMS_ALGORITHM_CONTROL);
            saveSwitches(cmsSwitch, cmsAlgorithmSwitch);
            AthenaDelegator.getInstance(context).trackCmsCloudEnabledChanged(Integer.toString(cmsSwitch), Integer.toString(cmsAlgorithmSwitch), CmsConfigUpdateJob.getTestEnvFlag());
            if (Obdaza.debug)
                Log.d(TAG, "parseContentValue: cmsSwitch = " + cmsSwitch + ", cmsAlgorithmSwitch = " + cmsAlgorithmSwitch);
        } catch (JSONException jsonException) {
            // Malformed JSON leaves the stored switches unchanged and tracks nothing.
            Log.w(TAG, "parseContentValue: e = " + jsonException.getMessage());
        }
    }

    private void saveSwitches(int cmsSwitch, int cmsAlgorithmSwitch) {
        SharedPreferences.Editor cmsSP = context.getSharedPreferences("com.obdaza.cms", Context.MODE_PRIVATE).edit();
        cmsSP.putInt("cms_key_switch", cmsSwitch);
        cmsSP.putInt("cms_key_algorithm_switch", cmsAlgorithmSwitch);
        // apply writes to disk asynchronously, but readers in this process see the new values at
        // once.
        cmsSP.apply();
        if (Obdaza.debug)
            Log.d(TAG, "saveDataToSp: cmsSwitch = " + cmsSwitch + ", cmsAlgorithmSwitch = " + cmsAlgorithmSwitch);
    }

    @Override
    public void create(Context context, AppService appService) {
        this.context = context;
        RemoteConfigGetter.registerListener("tpms_cms_config", (key, value) -> onConfigChanged(key, value));
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String value = RemoteConfigGetter.getConfig(CmsRemoteDataManager.this.context, "tpms_cms_config");
                synchronized (CmsRemoteDataManager.this) {
                    // Skips the initial value if a change already arrived, so the older value
                    // can't overwrite the newer one.
                    if (!configChanged) {
                        parseAndSaveConfig(value);
                    }
                }
            }
        });
    }

    @Override
    public void start() {
        // nothing
    }

    @Override
    public void destroy() {
        // nothing
    }
}
