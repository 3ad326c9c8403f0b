/*
 * Caps how many messages a package may show per day. When `appOneDayMaxControl` is 2, it compares
 * the rule store's count of messages shown today for the package against a maximum. The maximum
 * comes from the package's own rule when that rule is enabled, and from the request's general rule
 * otherwise. If the count has reached the maximum, it returns a completed `JobState` with priority
 * 4; otherwise it calls `proceed`.
 */
package cms.interceptor;

import android.util.Log;

import cms.JobState;
import jobs.Obdaza;
import privovan.AppControlDatabaseHelper;

/**
 * 一天最大推送次数拦截
 */
public class OneDayMaxControlInterceptor implements Interceptor {

    private static final String TAG = "CMSInterceptor";

    @Override
    public JobState intercept(Chain chain) {

        int controlNum = chain.request().controlConfig.appOneDayMaxControl;
        // 不是2型数据,不做处理
        if (2 != controlNum) {
            return chain.proceed(chain.request());
        }

        AppControlDatabaseHelper ruleStore = chain.getRuleStore();
        String pkgName = chain.request().packageName;

        // 当天推送消息总数
        boolean ruleControlEnabled = ruleStore.isAppRuleEnabled(pkgName);
        // The count is read once, before the branch, and both rules use it.
        int currentCount = ruleStore.getOneDayShowedSize(pkgName);
        if (Obdaza.debug) {
            Log.d(TAG, "OneDayMaxControlInterceptor---interceptor " + "pkgName:" + pkgName + " ruleControlEnabled:" + ruleControlEnabled
                    + ", currentCount:" + currentCount);
        }

        if (ruleControlEnabled) {
            Long appOneDayMaxSize = ruleStore.getOneDayMaxSize(pkgName);
            if (Obdaza.debug) {
                Log.d(TAG, "OneDayMaxControlInterceptor intercept: 定向规则 appOneDayMaxSize maxSize:" + appOneDayMaxSize + " currentCount:" + currentCount);
            }
            // No per-app maximum means no cap.
            if (null == appOneDayMaxSize) {
                return chain.proceed(chain.request());
            } else {
                Long maxSize = appOneDayMaxSize;
                // A negative maximum disables the cap, and 0 blocks every message. With a maximum
                // of 5, a count of 5 blocks and a count of 4 passes.
                if (maxSize < 0) {
                    // 不拦截
                    return chain.proceed(chain.request());
                } else if (maxSize == 0 || currentCount >= maxSize) {
                    // 拦截
                    JobState state = new JobState();
                    state.completed = true;
                    state.priority = 4;
                    state.task = chain.request();
                    if (Obdaza.debug) {
                        Log.d(TAG, "当天App展示消息最大数量/或者填写0 拦截，maxSize = " + maxSize);
                    }
                    return state;
                }
            }

        } else {
            Integer appOneDayMaxSize = chain.request().ruleConfig.appOneDayMaxSize;
            if (Obdaza.debug) {
                Log.d(TAG, "OneDayMaxControlInterceptor intercept: 通用规则 appOneDayMaxSize = " + appOneDayMaxSize + " currentCount:" + currentCount);
            }

            // The general rule uses the same scheme: null or negative lets the request through,
            // and 0 blocks.
            if (null == appOneDayMaxSize) {
                // 未设置查询规则，放行
                return chain.proceed(chain.request());
            } else if (appOneDayMaxSize < 0) {
                // 小于0不拦截
                return chain.proceed(chain.request());
            } else if (appOneDayMaxSize ==0 || currentCount >= appOneDayMaxSize) {
                // 达到配置，拦截
                JobState state = new JobState();
                state.completed = true;
                state.priority = 4;
                state.task = chain.request();
                if (Obdaza.debug) {
                    Log.d(TAG, "");
                }
                return state;
            }
        }

        // Reached when the count is still below the cap.
        return chain.proceed(chain.request());
    }
}
