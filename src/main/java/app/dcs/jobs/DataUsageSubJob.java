package app.dcs.jobs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.transsion.dataservice.util.DCSUtils;

import app.telemetry.TelemetryManager;
import jobs.SubJob;
import jobs.SubJobListener;
import tracking.EventBuilder;

/**
 * Once a day: yesterday's mobile and Wi-Fi bytes of the device ("data_usage").
 */
public class DataUsageSubJob extends SubJob {
    private static final long DAY = 24L * 60 * 60 * 1000;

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
        long end = System.currentTimeMillis() / DAY * DAY;
        Bundle bundle = new Bundle();
        bundle.putString("day", DCSUtils.formatTime("yyyy-MM-dd", end - DAY));
        bundle.putLong("mobile", bytes(ConnectivityManager.TYPE_MOBILE, end - DAY, end));
        bundle.putLong("wifi", bytes(ConnectivityManager.TYPE_WIFI, end - DAY, end));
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
