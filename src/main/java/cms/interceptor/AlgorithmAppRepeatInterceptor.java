/*
 * Checks whether a notification request repeats recent text from the same package and stops the
 * chain when it does. `intercept` runs the check only if the shared-preferences switch is on,
 * title or content is non-empty and `appRepeatControl` is 2. It takes a lookback window from the
 * package's own rule or from the request's general rule. `querySimilar` then asks `SlotManager`
 * for a similarity score. `judgeResult` compares that score with the configured thresholds and
 * records the outcome in the `repeatBlocked` and `sameContent` fields, which `intercept` reads
 * right after the call. A block returns a completed `JobState`; every other path hands the request
 * to `chain.proceed`.
 */
package cms.interceptor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obdaza.hola.cms.bean.SimilarBean;
import com.obdaza.hola.cms.bean.ThresholdBean;
import com.transsion.kolun.SlotManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import cms.CmsConfigUpdateJob;
import cms.JobState;
import config.ConfigCenter;
import jobs.Obdaza;
import privovan.AppControlDatabaseHelper;

/**
 * 算法：重复消息拦截器
 */
public class AlgorithmAppRepeatInterceptor implements Interceptor {

    private static final String TAG = "CMSInterceptor";

    private Context context;
    /**
     * Set to 1 by `judgeResult` when the similarity score passes the threshold; `intercept` reads
     * it to decide whether to block.
     */
    private int repeatBlocked = 0;
    /**
     * Set to 1 by `judgeResult` only when the score is exactly 100%; it selects priority 2 instead
     * of 3 for the block.
     */
    private int sameContent = 0;

    public AlgorithmAppRepeatInterceptor(Context context) {

        this.context = context;
    }


    /**
     * 是否打开拦截
     */
    private boolean isAlgorithmEnabled() {
        SharedPreferences sp = context.getSharedPreferences("com.obdaza.cms", context.MODE_PRIVATE);
        // A missing key reads as 0, so the algorithm stays off unless the value is exactly 1.
        int algorithmSwitch = sp.getInt("cms_key_algorithm_switch", 0);
        return 1 == algorithmSwitch;
    }

    /**
     * Parses the similarity JSON and sets the two flag fields; it only ever writes 1 to them, and
     * only when the response's `flag` is true.
     */
    private void judgeResult(String result) {
        if (Obdaza.debug) {
            Log.d(TAG, "AlgorithmAppRepeatInterceptor judgeResult:" + result);
        }

        if (TextUtils.isEmpty(result)) {
            return;
        }
        ThresholdBean thresholdObj = (ThresholdBean) ConfigCenter.getInstance("com.obdaza.cms").get("threshold");
        ThresholdBean.MessageRepeat messageRepeat = thresholdObj.messageRepeat;

        try {
            SimilarBean similarBean = new Gson().fromJson(result, SimilarBean.class);
            if (similarBean.flag) {
                int condition = messageRepeat.condition;
                // Condition 1 is one-sided: a result of 0.85 gives 85, which blocks when
                // `thresholdStart` is 80.
                if (1 == condition) {
                    if (similarBean.result * 100 > thresholdObj.messageRepeat.thresholdStart) {
                        repeatBlocked = 1;
                    }
                } else if (2 == condition) {
                    // Condition 2 is an open range: with start 80 and end 95, a score of 85 blocks
                    // but 95 or 97 does not. Any other condition value blocks nothing.
                    if (similarBean.result * 100 > thresholdObj.messageRepeat.thresholdStart
                            && similarBean.result * 100 < thresholdObj.messageRepeat.thresholdEnd) {
                        repeatBlocked = 1;
                    }
                }

                // 100%为相同文本
                if (similarBean.result * 100 == 100) {
                    sameContent = 1;
                }
            }

        } catch (Exception e) {
            // On a parse failure both flags keep whatever values they already had.
            e.printStackTrace();
        }

    }

    /**
     * `millis` is the lookback window in milliseconds, and each call sends a fresh random UUID.
     * The raw result is returned even when it carries an `err` field, so `judgeResult` still sees
     * it.
     */
    private String querySimilar(String text, String pkg, Long millis) {
        String uuid = UUID.randomUUID().toString();
        String result = SlotManager.getInstance().similar(context, text, pkg, uuid, millis);

        try {
            // 判断是否返回错误码
            JSONObject jObj = new JSONObject(result);
            String errCode = jObj.optString("err");
            if (!TextUtils.isEmpty(errCode)) {
                // A non-empty error code is reported to analytics with event type 3.
                AthenaDelegator.getInstance(context).trackCmsKolun(3,
                        errCode,
                        CmsConfigUpdateJob.getTestEnvFlag());
            }
        } catch (JSONException e) {
            Log.w(TAG, "similar: ", e);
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
            // With the switch off, the request goes straight to the next interceptor.
            return chain.proceed(chain.request());
        }
        String title = chain.request().title;
        String content = chain.request().content;
        String pkg = chain.request().packageName;

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            if (Obdaza.debug) {
                Log.d(TAG, "");
            }
            return chain.proceed(chain.request());
        }
        // 非2型不做处理
        int appRepeatControl = chain.request().controlConfig.appRepeatControl;
        Long lifeTime;
        // Only mode 2 runs the similarity check; any other mode falls through to the `proceed`
        // call at the end.
        if (2 == appRepeatControl) {
            AppControlDatabaseHelper ruleStore = chain.getRuleStore();
            boolean ruleControlEnabled = ruleStore.isAppRuleEnabled(pkg);

            if (ruleControlEnabled) {
                // 定向规则
                lifeTime = ruleStore.getAppSimilarTime(pkg) * 1000L;
                if (Obdaza.debug) {
                    Log.d(TAG, "AlgorithmAppRepeatInterceptor intercept: 定向规则 lifeTime = " + lifeTime);
                }
                if (lifeTime == null || lifeTime <= 0) {
                    return chain.proceed(chain.request());
                }
            } else {
                // 通用规则
                Integer appRepeatTime = chain.request().ruleConfig.appRepeatTime;
                if (Obdaza.debug) {
                    Log.d(TAG, "AlgorithmAppRepeatInterceptor intercept: 通用规则 appRepeatTime = " + appRepeatTime);
                }
                if (appRepeatTime != null) {
                    lifeTime = appRepeatTime * 1000L;
                    if (lifeTime <= 0) {
                        return chain.proceed(chain.request());
                    }
                } else {
                    return chain.proceed(chain.request());
                }
            }

            // Title and content are joined with no separator.
            String similarResult = querySimilar(title + content, pkg, lifeTime);

            judgeResult(similarResult);
            // A block returns without calling `proceed`, so no later interceptor runs for this
            // request.
            if (repeatBlocked == 1) {
                JobState state = new JobState();
                state.completed = true;
                state.priority = sameContent == 1 ? 2 : 3;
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
