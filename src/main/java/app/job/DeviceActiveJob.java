package app.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * 1. 设备活跃，每天一次
 */
public class DeviceActiveJob extends SubJob {

    /**
     * On first use, the active day is seeded with yesterday's date. Without this, the first doJob
     * would report yesterday as inactive for a device that only just started tracking.
     */
    public DeviceActiveJob(SubJobListener listener, Context context) {
        super(listener, context);

        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        String activeDate = sp.getString("track_active_day", "");
        if ("".equals(activeDate)) {
            String todayInString = DeviceInfo.formatTimestamp("yyyy-MM-dd", DeviceInfo.getStartOfTodayMinusOneSecond());
            sp.edit().putString("track_active_day", todayInString).apply();
        }
    }

    @Override
    public void doJob() {
        Log.i(TAG, "------- device active doJob -------");

        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        long yesterdayInMs = DeviceInfo.getStartOfTodayMinusOneSecond();
        String todayInString = DeviceInfo.formatTimestamp("yyyy-MM-dd", System.currentTimeMillis());
        String yesterdayInString = DeviceInfo.formatTimestamp("yyyy-MM-dd", yesterdayInMs);
        String activeDate = sp.getString("track_active_day", "");
        String inactiveDate = sp.getString("track_inactive_day", "");

        // The inactive report for yesterday is guarded by its own stored day, so it is sent once.
        // Active is recorded only with network. Without network the next run retries active but
        // does not repeat the inactive report.
        if (!activeDate.equals(todayInString)) {
            //检查昨天是否有上报活跃，若无则上报非活跃
            if (!yesterdayInString.equals(activeDate) && !inactiveDate.equals(yesterdayInString)) {
                AthenaDelegator.getInstance(context).trackDeviceActiveWithTime(false, yesterdayInMs);
                sp.edit().putString("track_inactive_day", yesterdayInString).apply();
            }

            if (DeviceInfo.isNetworkAvailable(context)) {
                AthenaDelegator.getInstance(context).trackDeviceActive(true);
                sp.edit().putString("track_active_day", todayInString).apply();
            }
        }
        finish(true);
    }

    @Override
    public void finish(boolean result) {
        super.finish(result);
    }

    @Override
    public boolean isReady() {
        if (!AthenaDelegator.isSupported(10257009L)) return false;
        return true;
    }
}
