package app.dcs.jobs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.Calendar;

import com.transsion.dataservice.util.DCSUtils;

import app.telemetry.TelemetryManager;
import jobs.SubJob;
import jobs.SubJobListener;
import tracking.EventBuilder;

/**
 * Once a day: yesterday's mobile and Wi-Fi bytes of the device ("data_usage").
 */
public class DataUsageSubJob extends SubJob {
    public DataUsageSubJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public boolean isReady() {
        SharedPreferences sp = TelemetryManager.getInstance().getDcsPreferences();
        return sp != null && !DCSUtils.formatTime("yyyy-MM-dd", System.currentTimeMillis())
                .equals(sp.getString("track_data_usage_day", ""));
    }

    @Override
    public void doJob() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long end = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long start = cal.getTimeInMillis();
        Bundle bundle = new Bundle();
        bundle.putString("day", DCSUtils.formatTime("yyyy-MM-dd", start));
        bundle.putLong("mobile", bytes(ConnectivityManager.TYPE_MOBILE, start, end));
        bundle.putLong("wifi", bytes(ConnectivityManager.TYPE_WIFI, start, end));
        new EventBuilder("data_usage", 9999).c(bundle, null).b();
        TelemetryManager.getInstance().getDcsPreferences().edit()
                .putString("track_data_usage_day", DCSUtils.formatTime("yyyy-MM-dd", System.currentTimeMillis())).apply();
    }

    private long bytes(int type, long start, long end) {
        try {
            NetworkStatsManager nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkStats.Bucket bucket = nsm.querySummaryForDevice(type, null, start, end);
            return bucket == null ? 0 : bucket.getRxBytes() + bucket.getTxBytes();
        } catch (Exception e) {
            DCSUtils.logger.error("data usage " + e);
            return 0;
        }
    }
}
