package app.job;

import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * Builds per-package usage from usage events in whole-day windows up to the end of yesterday. Two
 * stored checkpoints let each interval be processed once across runs.
 */
public class DualUsageJob extends SubJob {
    private Map<String, AppUsageStats> appStats = new ArrayMap<>();

    public DualUsageJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    private AppUsageStats getAppStats(String packageName) {
        AppUsageStats a = appStats.get(packageName);
        if (a == null) {
            a = new AppUsageStats(packageName);
            appStats.put(packageName, a);
        }
        return a;
    }

    @Override
    public void doJob() {
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        // The end time is the end of the last processed window. The real end time is where
        // fetchDualUsageStats stopped reading, and the next window starts just after it.
        long lastStatistEndTime = sp.getLong("last_dual_usage_end_time", 0);
        long realEndTime = sp.getLong("last_dual_usage_real_end_time", 0);
        // yesterday end time
        long yesteday = DeviceInfo.getStartOfTodayMinusOneMs();

        Log.i(TAG, "Dual Last statis time = " + DeviceInfo.formatDateTime(lastStatistEndTime));

        // first use, set yesterday as statistics-begin time
        if (lastStatistEndTime == 0) {
            sp.edit().putLong("last_dual_usage_end_time", yesteday).apply();
            lastStatistEndTime = yesteday;
        }

        // Catches up one day per pass, so after a long gap several windows run in one call, each
        // flushed under its own date.
        while (lastStatistEndTime < yesteday) {

            long startTime = 0;
            if (realEndTime == 0) {
                startTime = lastStatistEndTime + 1;
            } else {
                startTime = realEndTime + 1;
            }
            // Example: with the last end on Monday 23:59:59.999 and yesterday ending Wednesday
            // 23:59:59.999, the windows end Tuesday, then Wednesday. min() clamps the final
            // window.
            long endTime = Math.min(lastStatistEndTime + 24 * 60 * 60 * 1000, yesteday);
            realEndTime = fetchDualUsageStats(startTime, endTime);
            // The start can fall in the previous day when it resumes from the real end time, so
            // the midpoint rather than the start picks the reporting date.
            long timestamp = (startTime + endTime) / 2;
            flushStats(timestamp);
            lastStatistEndTime = endTime;

            // Both checkpoints are saved after each window, so an interrupted run resumes at the
            // first unprocessed day.
            sp.edit().putLong("last_dual_usage_end_time", lastStatistEndTime).apply();
            sp.edit().putLong("last_dual_usage_real_end_time", realEndTime).apply();
            Log.i(TAG, "Already finish Dual usage stats before " + DeviceInfo.formatDateTime(realEndTime));
        }
        finish(true);
    }

    @Override
    public boolean isReady() {
        if (!AthenaDelegator.isSwitchOn(10257015)) {
            Log.i(TAG, "Dual tid is not Enable!");
            return false;
        }
        return super.isReady();
    }

    public long fetchDualUsageStats(long startTime, long endTime) {
        Log.i(TAG, "fetchDualUsageStats from " + DeviceInfo.formatDateTime(startTime) + " to " + DeviceInfo.formatDateTime(endTime));

        // If the query fails, events stays null and the loop below is skipped, so nothing is
        // counted for this window.
        IUsageStatsManager service = IUsageStatsManager.Stub.asInterface(ServiceManager.getService(Context.USAGE_STATS_SERVICE));

        UsageSession usageSession = null;
        UsageEvents events = null;

        try {
            events = service.queryEventsForUser(startTime, endTime, 999, context.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "fetchDualUsageStats e = " + e.getMessage());
        }

        // A single Event instance is reused for every getNextEvent call.
        UsageEvents.Event e = new UsageEvents.Event();

        long lastTimeStamp = 0;
        boolean componentResumed = false;
        String dualPackage = null;
        String activity = null;

        while (events != null && events.hasNextEvent()) {

            events.getNextEvent(e);

            int type = e.getEventType();

            switch (type) {
                case UsageEvents.Event.ACTIVITY_RESUMED: {
                    // the dual package resumed again: keep the running session
                    if (dualPackage != null && activity != null && dualPackage.equals(activity)
                            && activity.equals(e.getPackageName())) {
                        componentResumed = true;
                        break;
                    }
                    activity = e.getPackageName();
                    usageSession = new UsageSession(e.getPackageName(), e.getTimeStamp());
                    componentResumed = false;
                    break;
                }
                // A pause closes only a session opened by the same package. For a continued
                // session, the object was already added at its first pause, so updating its end
                // lengthens the stored duration without adding it twice.
                case UsageEvents.Event.ACTIVITY_PAUSED: {

                    String p = e.getPackageName();

                    AppUsageStats a = getAppStats(p);

                    if (componentResumed && activity == p) {
                        if (usageSession != null
                                && p != null && p.equals(usageSession.packageName)) {
                            usageSession.recordEnd(e.getTimeStamp());
                        }
                    } else if (usageSession != null
                            && p != null && p.equals(usageSession.packageName)) {
                        usageSession.recordEnd(e.getTimeStamp());
                        a.addSession(usageSession);
                    }

                    lastTimeStamp = e.getTimeStamp();
                    break;
                }
                case 1000: {
                    // custom event type carrying the dual package name
                    dualPackage = e.getPackageName();
                    break;
                }
            }
        }

        // Tells the caller where the next window begins. With no session, the whole window counts
        // as read. Otherwise it is the last pause time, never earlier than startTime.
        if (usageSession == null) {
            return endTime;
        } else {
            return Math.max(lastTimeStamp, startTime);
        }
    }

    public void uploadStats(String date, AppUsageStats stats) {
        String pkg = stats.packageName;
        AthenaDelegator.getInstance(context).trackDualStatistics(pkg, date, stats.toBundles());
    }

    /**
     * Uploads every package gathered in this window under one date, then clears the map so windows
     * do not merge.
     */
    public void flushStats(long timeStamp) {
        String date = DeviceInfo.formatTimestamp("yyyy-MM-dd", timeStamp);

        Iterator i = appStats.keySet().iterator();
        while (i.hasNext()) {
            String packageName = (String) i.next();
            uploadStats(date, appStats.get(packageName));
        }

        appStats.clear();
    }

    private class UsageSession {
        String packageName;
        long timestamp;
        long duration;

        UsageSession(String packageName, long timestamp) {
            this.packageName = packageName;
            this.timestamp = timestamp;
        }

        void recordEnd(long endTime) {
            this.duration = endTime - timestamp;
        }
    }

    private class AppUsageStats {
        ArrayMap<String, List<UsageSession>> sessions;
        String packageName;

        public AppUsageStats(String packageName) {
            this.packageName = packageName;
            sessions = new ArrayMap<>();
        }

        public void addSession(UsageSession s) {
            String key = s.packageName;
            List<UsageSession> a = sessions.get(key);
            if (a == null) {
                a = new ArrayList<>();
                sessions.put(key, a);
            }
            a.add(s);
        }

        /**
         * One bundle per session key, with the session count and the summed duration in ms.
         */
        public List<Bundle> toBundles() {
            List<Bundle> bundles = new ArrayList<>();

            Iterator i = sessions.keySet().iterator();
            while (i.hasNext()) {
                String k = (String) i.next();

                List<UsageSession> s = sessions.get(k);
                if (s == null) continue;

                long dur = 0;
                for (UsageSession a : s) {
                    if (a == null) continue;
                    dur += a.duration;
                }
                Bundle b = new Bundle();
                b.putInt("cnt", s.size());
                b.putLong("du", dur);
                bundles.add(b);
            }
            return bundles;
        }
    }
}
