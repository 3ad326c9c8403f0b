package app.job;

import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * Per-package usage of user 0 from usage events, in whole-day windows up to the end of yesterday,
 * sent as "as". The end of the last window is stored, so each day is sent once.
 */
public class UsageStatsSubJob extends SubJob {
    private Map<String, List<long[]>> sessions = new ArrayMap<>();
    private long windowStart;
    private long windowEnd;

    public UsageStatsSubJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public boolean isReady() {
        if (!AthenaDelegator.isSwitchOn(10257001)) {
            Log.i(TAG, "Usage tid is not Enable!");
            return false;
        }
        return super.isReady();
    }

    @Override
    public void doJob() {
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        long lastEndTime = sp.getLong("last_usage_end_time", 0);
        long yesterday = DeviceInfo.getStartOfTodayMinusOneMs();
        // first use: statistics begin with today
        if (lastEndTime == 0) {
            sp.edit().putLong("last_usage_end_time", yesterday).apply();
            lastEndTime = yesterday;
        }
        while (lastEndTime < yesterday) {
            long endTime = Math.min(lastEndTime + 24 * 60 * 60 * 1000, yesterday);
            queryUsageEvents(0, lastEndTime + 1, endTime);
            flushSessions();
            lastEndTime = endTime;
            sp.edit().putLong("last_usage_end_time", lastEndTime).apply();
        }
        finish(true);
    }

    /**
     * Collects the resumed-to-paused sessions of each package between start and end. Returns the
     * time of the last event read, or end when there was none.
     */
    public long queryUsageEvents(int user, long start, long end) {
        windowStart = start;
        windowEnd = end;
        UsageEvents events = null;
        try {
            IUsageStatsManager service = IUsageStatsManager.Stub.asInterface(ServiceManager.getService(Context.USAGE_STATS_SERVICE));
            events = service.queryEventsForUser(start, end, user, context.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "queryUsageEvents e = " + e.getMessage());
        }
        Map<String, Long> resumed = new ArrayMap<>();
        long last = end;
        UsageEvents.Event e = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(e);
            String pkg = e.getPackageName();
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                resumed.put(pkg, e.getTimeStamp());
            } else if (e.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                Long begin = resumed.remove(pkg);
                if (begin != null) {
                    List<long[]> s = sessions.get(pkg);
                    if (s == null) {
                        s = new ArrayList<>();
                        sessions.put(pkg, s);
                    }
                    s.add(new long[]{begin, e.getTimeStamp() - begin});
                }
            }
            last = e.getTimeStamp();
        }
        return last;
    }

    /**
     * Sends one "as" event per package gathered by queryUsageEvents, then clears them.
     */
    public void flushSessions() {
        String from = DeviceInfo.formatDateTime(windowStart);
        String to = DeviceInfo.formatDateTime(windowEnd);
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, List<long[]>> entry : sessions.entrySet()) {
            String pkg = entry.getKey();
            String version = null;
            String channel = null;
            try {
                PackageInfo info = pm.getPackageInfo(pkg, 0);
                version = info.versionName;
                channel = pm.getInstallerPackageName(pkg);
            } catch (Exception ex) {
                Log.e(TAG, "flushSessions " + pkg + " e = " + ex.getMessage());
            }
            long duration = 0;
            for (long[] s : entry.getValue()) {
                duration += s[1];
            }
            Bundle b = new Bundle();
            b.putInt("cnt", entry.getValue().size());
            b.putLong("du", duration);
            List<Bundle> bundles = new ArrayList<>();
            bundles.add(b);
            AthenaDelegator.getInstance(context).trackAppStatistics(from, to, pkg, channel, version,
                    entry.getValue().size(), bundles);
        }
        sessions.clear();
    }
}
