/*
 * Blocks a request whose text the keyword service flags as sensitive. `intercept` runs only when
 * the shared-preferences switch is 1, title or content is non-empty and `keywordsControl` is 2.
 * `queryKeywords` sends the text and the device region to `SlotManager.queryCMS`. `handleResult`
 * parses the reply into the `blocked` and `keywords` fields, which `intercept` reads right after
 * the call to build a completed `JobState`.
 */
package cms.interceptor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obdaza.hola.cms.bean.SensitiveBean;
import com.transsion.kolun.SlotManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import cms.CmsConfigUpdateJob;
import cms.JobState;
import jobs.Obdaza;

/**
 * 算法：关键词拦截器
 */
public class AlgorithmKeyWordInterceptor implements Interceptor {

    private static final String TAG = "CMSInterceptor";

    private Context context;
    /**
     * Set to 1 by `handleResult` when the service reports a match; `intercept` reads it to decide
     * whether to block.
     */
    private int blocked = 0;
    /**
     * The matched keywords as text, copied into the blocking state's tag.
     */
    private String keywords;


    public AlgorithmKeyWordInterceptor(Context context) {
        this.context = context;
    }

    /**
     * 是否打开拦截
     */
    private boolean isAlgorithmEnabled() {
        SharedPreferences sp = context.getSharedPreferences("com.obdaza.cms", context.MODE_PRIVATE);
        int algorithmSwitch = sp.getInt("cms_key_algorithm_switch", 0);
        return 1 == algorithmSwitch;
    }

    private void handleResult(String result) {
        if (Obdaza.debug) {
            Log.d(TAG, "AlgorithmKeyWordInterceptor result:" + result);
        }

        if (TextUtils.isEmpty(result)) {
            return;
        }

        // This parse has no try block, so a reply Gson cannot parse throws out of `intercept`.
        SensitiveBean sensitiveBean = new Gson().fromJson(result, SensitiveBean.class);
        if (sensitiveBean.flag) {
            blocked = 1;
            if (sensitiveBean.sensitive_keywords != null) {
                keywords = sensitiveBean.sensitive_keywords.toString();
            }
        }
    }

    private String queryKeywords(String text) {
        // The region comes from the `persist.sys.oobe_country` system property and is sent along
        // with the text.
        String region = SystemProperties.get("persist.sys.oobe_country");
        String result = SlotManager.getInstance().queryCMS(context, text, region);

        try {
            // 判断是否返回错误码
            JSONObject jObj = new JSONObject(result);
            String errCode = jObj.optString("err");
            if (!TextUtils.isEmpty(errCode)) {
                // A non-empty error code is reported to analytics with event type 3, while the
                // reply is still returned for parsing.
                AthenaDelegator.getInstance(context).trackCmsKolun(3,
                        errCode,
                        CmsConfigUpdateJob.getTestEnvFlag());
            }
        } catch (JSONException e) {
            Log.d(TAG, "keywords: e = " + e.getMessage());
        }

        return result;
    }

    @Override
    public JobState intercept(Chain chain) {
        // 未开算法开关，直接跳过
        if (!isAlgorithmEnabled()) {
            if (Obdaza.debug) {
                Log.d(TAG, "");
            }
            return chain.proceed(chain.request());
        }
        String title = chain.request().title;
        String content = chain.request().content;

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            if (Obdaza.debug) {
                Log.d(TAG, "");
            }
            return chain.proceed(chain.request());
        }
        // 非2型不做处理
        int keywordsControl = chain.request().controlConfig.keywordsControl;
        if (2 == keywordsControl) {

            // Title and content are joined with a single space before querying.
            String keywordResult = queryKeywords(title + " " + content);
            handleResult(keywordResult);

            // A match ends the chain here with priority 0, and the tag carries the matched
            // keywords.
            if (blocked == 1) {
                JobState state = new JobState();
                state.completed = true;
                state.priority = 0;
                state.tag = keywords;
                state.task = chain.request();
                if (Obdaza.debug) {
                    Log.d(TAG, "");
                }

                return state;
            }

        }

        return chain.proceed(chain.request());
    }
}
