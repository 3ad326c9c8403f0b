package app.job;

import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ServiceManager;
import android.util.ArrayMap;
import android.util.Log;

import com.transsion.track.offer.AppModel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.athena.AthenaDelegator;
import app.offer.OfferCache;
import config.ConfigCenter;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * Sends each open (resumed to paused) of an offer app since the last run as "os_pkg_open_info",
 * with the network changes NetworkChangeManager recorded during it, then drops the records read.
 */
public class OfferOpenJob extends SubJob {

    public OfferOpenJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    private Set<String> getOfferPackages() {
        Set<String> packages = new HashSet<>();
        Object cache = ConfigCenter.getInstance("com.obdaza.offer.open").get("data_list");
        if (cache instanceof OfferCache && ((OfferCache) cache).appModels != null) {
            for (AppModel model : ((OfferCache) cache).appModels) {
                packages.add(model.packageName);
            }
        }
        return packages;
    }

    @Override
    public void doJob() {
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        SharedPreferences records = context.getSharedPreferences("network_change_records", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long start = sp.getLong("last_offer_open_time", now - 24 * 60 * 60 * 1000);
        Set<String> offerPackages = getOfferPackages();

        UsageEvents events = null;
        try {
            IUsageStatsManager service = IUsageStatsManager.Stub.asInterface(ServiceManager.getService(Context.USAGE_STATS_SERVICE));
            events = service.queryEventsForUser(start, now, 0, context.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "OfferOpenJob e = " + e.getMessage());
        }
        Map<String, Long> resumed = new ArrayMap<>();
        UsageEvents.Event e = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(e);
            String pkg = e.getPackageName();
            if (!offerPackages.contains(pkg)) {
                continue;
            }
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                resumed.put(pkg, e.getTimeStamp());
            } else if (e.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                Long begin = resumed.remove(pkg);
                if (begin != null) {
                    track(pkg, begin, e.getTimeStamp(), records.getAll());
                }
            }
        }

        SharedPreferences.Editor editor = records.edit();
        for (String time : records.getAll().keySet()) {
            if (Long.parseLong(time) <= now) {
                editor.remove(time);
            }
        }
        editor.apply();
        sp.edit().putLong("last_offer_open_time", now).apply();
    }

    private void track(String pkg, long begin, long end, Map<String, ?> records) {
        StringBuilder net = new StringBuilder();
        for (Map.Entry<String, ?> record : records.entrySet()) {
            long time = Long.parseLong(record.getKey());
            if (time >= begin && time <= end) {
                if (net.length() > 0) {
                    net.append(';');
                }
                net.append(record.getKey()).append(':').append(record.getValue());
            }
        }
        String version = null;
        String channel = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            version = info.versionName;
            channel = pm.getInstallerPackageName(pkg);
        } catch (Exception ex) {
            Log.e(TAG, "OfferOpenJob " + pkg + " e = " + ex.getMessage());
        }
        AthenaDelegator.getInstance(context).trackOfferOpenInfo(pkg, begin, end, end - begin, version, channel, net.toString());
    }
}
