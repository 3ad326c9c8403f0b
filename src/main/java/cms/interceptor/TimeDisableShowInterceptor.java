/*
 * Blocks display during forbidden time windows, and it never calls `proceed`, so whatever it
 * returns is the final state. `intercept` builds the state first. When `appDisableShowTimeControl`
 * is 2, it picks the window string from the package's own rule or from the general rule.
 * `applyDisplayBlock` parses that string with `parseTimeRanges`, checks the current time against
 * each window with `TimeUtils.isInTimeRange`, and marks the state completed with priority 6 on a
 * hit.
 */
package cms.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.obdaza.hola.cms.bean.TimeIntervalBean;

import java.util.ArrayList;
import java.util.List;

import cms.JobState;
import jobs.Obdaza;
import privovan.AppControlDatabaseHelper;
import util.TimeUtils;

public class TimeDisableShowInterceptor implements Interceptor {

    private static final String TAG = "CMSInterceptor";

    @Override
    public JobState intercept(Chain chain) {
        JobState state = new JobState();
        // The state carries the request on every return path, blocked or not.
        state.task = chain.request();

        int controlNum = chain.request().controlConfig.appDisableShowTimeControl;
        // 不是2型数据,不做处理
        if (2 != controlNum) {
            // Other modes return the unblocked state directly, without calling `proceed`.
            return state;
        }

        AppControlDatabaseHelper ruleStore = chain.getRuleStore();
        String pkgName = chain.request().packageName;

        boolean ruleControlEnabled = ruleStore.isAppRuleEnabled(pkgName);
        if (Obdaza.debug) {
            Log.d(TAG, "TimeDisableShow interceptor pkgName:" + pkgName + " ruleControlEnabled:" + ruleControlEnabled);
        }
        if (ruleControlEnabled) {
            String appDisableShowTimeStr = ruleStore.getAppDisableShowTime(pkgName);
            if (Obdaza.debug) {
                Log.d(TAG, "TimeDisableShowInterceptor intercept 定向规则 time = " + appDisableShowTimeStr);
            }
            // An empty per-app window string leaves the state unblocked.
            if (!TextUtils.isEmpty(appDisableShowTimeStr)) {
                return applyDisplayBlock(appDisableShowTimeStr, state);
            }
        } else {
            // 通用规则
            String appDisableShowTime = chain.request().ruleConfig.appDisableShowTime;
            if (Obdaza.debug) {
                Log.d(TAG, "TimeDisableShowInterceptor intercept 通用规则 time = " + appDisableShowTime);
            }
            if (!TextUtils.isEmpty(appDisableShowTime)) {
                return applyDisplayBlock(appDisableShowTime, state);
            }
        }

        return state;
    }


    private JobState applyDisplayBlock(String time, JobState state) {
        Long currentTimestamp = System.currentTimeMillis();
        List<TimeIntervalBean> timeIntervals = parseTimeRanges(time);

        // A null list, from an empty or malformed string, blocks nothing.
        if (timeIntervals == null) {
            return state;
        }

        int block = 0;
        // The first window that contains the current time is enough to block.
        for (int i = 0; i < timeIntervals.size(); i++) {
            TimeIntervalBean timeIntervalBean = timeIntervals.get(i);
            if (TimeUtils.isInTimeRange(timeIntervalBean.start, timeIntervalBean.end, currentTimestamp)) {
                block = 1;
                break;
            }
        }

        // The same state object is modified in place and returned.
        if (1 == block) {
            // 拦截
            state.completed = true;
            state.priority = 6;
            if (Obdaza.debug) {
                Log.d(TAG, "在消息禁止展示时间段 拦截");
            }

        }

        return state;
    }




    /**
     * Splits on commas and then on dashes, so "a-b,c-d" gives two intervals, (a,b) and (c,d). A
     * segment without a dash throws on `hm[1]`, and the catch then rejects the whole string by
     * returning null. Parts after a second dash are ignored.
     */
    private List<TimeIntervalBean> parseTimeRanges(String timeRangesStr) {
        try {
            if (TextUtils.isEmpty(timeRangesStr)) {
                return null;
            }

            List<TimeIntervalBean> timeIntervals = new ArrayList<TimeIntervalBean>();
            String[] timeRanges = timeRangesStr.split(",");
            for (String timeRange : timeRanges) {
                TimeIntervalBean timeIntervalBean = new TimeIntervalBean();
                String[] hm = timeRange.split("-");
                timeIntervalBean.start = hm[0];
                timeIntervalBean.end = hm[1];
                timeIntervals.add(timeIntervalBean);
            }

            return timeIntervals;
        } catch (Exception e) {
            return null;
        }
    }
}
