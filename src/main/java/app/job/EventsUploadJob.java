package app.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.athena.AthenaDelegator;
import app.athena.StatsManager;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * Flushes pending stats at most once per calendar day. key_of_upload_date stores the day, and
 * isReady refuses once it equals today.
 */
public class EventsUploadJob extends SubJob {

    public EventsUploadJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public void doJob() {
        Log.i(TAG, "------- EventsUploadSubJob doJob -------");
        StatsManager.getInstance(context).flush();
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        String todayInString = DeviceInfo.formatTimestamp("yyyy-MM-dd", System.currentTimeMillis());
        // The day is stored right after the flush call, so a second run on the same day is skipped
        // even if that flush sent nothing.
        sp.edit().putString("key_of_upload_date", todayInString).apply();

        finish(true);
    }

    @Override
    public boolean isReady() {
        AthenaDelegator.getInstance(context);
        if (!AthenaDelegator.isSwitchOn(10977003)) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        String uploadDate = sp.getString("key_of_upload_date", "");
        String todayInString = DeviceInfo.formatTimestamp("yyyy-MM-dd", System.currentTimeMillis());
        if (uploadDate.equals(todayInString)) return false;

        return true;
    }
}
