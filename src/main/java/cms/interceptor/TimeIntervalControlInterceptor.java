/*
 * Enforces a minimum gap between shown messages from one package. When `appTimeIntervalControl` is
 * 2, it takes the milliseconds since the rule store's last show time for the package. It compares
 * that gap with an interval in seconds, taken from the package's own rule when enabled and from
 * the request's general rule otherwise. A gap shorter than the interval returns a completed
 * `JobState` with priority 5; every other case calls `proceed`.
 */
package cms.interceptor;

import android.util.Log;

import cms.JobState;
import jobs.Obdaza;
import privovan.AppControlDatabaseHelper;

public class TimeIntervalControlInterceptor implements Interceptor {

    private static final String TAG = "CMSInterceptor";

    @Override
    public JobState intercept(Chain chain) {

        int controlNum = chain.request().controlConfig.appTimeIntervalControl;
        // 不是2型数据,不做处理
        if (2 != controlNum) {
            return chain.proceed(chain.request());
        }

        AppControlDatabaseHelper ruleStore = chain.getRuleStore();
        String pkgName = chain.request().packageName;

        boolean ruleControlEnabled = ruleStore.isAppRuleEnabled(pkgName);
        // The last show time is read before the branch because both rules use it.
        Long lastShowTime = ruleStore.getLastShowNotiTime(pkgName);
        if (Obdaza.debug) {
            Log.d(TAG, "TimeIntervalControl interceptor" + "---interceptor pkgName:" + pkgName + "ruleControlEnabled:" + ruleControlEnabled
                + " lastShowTime:" + lastShowTime);
        }
        // 当前时间减最后一条展示时间
        Long currentTimeDiff = System.currentTimeMillis() - lastShowTime;
        if (ruleControlEnabled) {
            // 定向规则
            Long appTimeInterval = ruleStore.getAppTimeInterval(pkgName);
            if (Obdaza.debug) {
                Log.d(TAG, "TimeIntervalControlInterceptor intercept: 定向规则 appTimeInterval = " + appTimeInterval);
            }
            // A per-app interval that is null, zero or negative lets the request through.
            if (null == appTimeInterval) {
                return chain.proceed(chain.request());
            } else if (appTimeInterval <= 0) {
                return chain.proceed(chain.request());
            } else {
                // Seconds become milliseconds: 60 becomes 60000, so a 30000 ms gap blocks.
                appTimeInterval = appTimeInterval * 1000;
                if (currentTimeDiff < appTimeInterval) {
                    JobState state = new JobState();
                    state.completed = true;
                    state.task = chain.request();
                    state.priority = 5;
                    if (Obdaza.debug) {
                        Log.d(TAG, "");
                    }
                    return state;
                }
            }
        } else {
            // 通用规则
            Integer appTimeInterval = chain.request().ruleConfig.appTimeInterval;
            if (Obdaza.debug) {
                Log.d(TAG, "TimeIntervalControlInterceptor intercept: 通用规则 appTimeInterval = " + appTimeInterval);
            }
            // The general interval follows the same scheme as the per-app one.
            if (null == appTimeInterval) {
                // 未设置查询规则，放行
                return chain.proceed(chain.request());
            } else if (appTimeInterval <= 0) {
                // 单位是秒，小于等于0不拦截
                return chain.proceed(chain.request());
            } else if (appTimeInterval > 0) {
                // This product is computed in `int` arithmetic, unlike the per-app branch, which
                // uses `Long`.
                int timeInterval = appTimeInterval * 1000;
                if (currentTimeDiff < timeInterval) {
                    // 在时间间隔内，拦截
                    JobState state = new JobState();
                    state.completed = true;
                    state.task = chain.request();
                    state.priority = 5;
                    if (Obdaza.debug) {
                        Log.d(TAG, "");
                    }
                    return state;
                }
            }
        }

        // Reached when enough time has passed since the last shown message.
        return chain.proceed(chain.request());
    }
}
