package app.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.athena.AthenaDelegator;
import app.device.info.AdvertisingIdClient;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/**
 * Reports an advertising-id change only when the stored and the new id are both non-empty and
 * differ.
 */
public class GaidJob extends SubJob {

    public GaidJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public void doJob() {
        String gaid = "";
        try {
            if (context != null) {
                gaid = AdvertisingIdClient.getAdvertisingId(context);
            }
        } catch (Exception e) {
            // The exception is swallowed and gaid stays "", so nothing is stored or reported on
            // this run.
            Log.e("TPMS", "getParameter: get GAID filed");
        }

        // This uses a different preferences file from the other jobs.
        SharedPreferences sharedPreferences = context.getSharedPreferences("tracker_shared_preferences", Context.MODE_PRIVATE);
        String lastGaid = sharedPreferences.getString("current_gaid", "");

        if (!TextUtils.isEmpty(gaid)) {
            if (!TextUtils.isEmpty(lastGaid)) {
                if (!lastGaid.equals(gaid)) {
                    AthenaDelegator.getInstance(context).trackGaidChanged(gaid, lastGaid, DeviceInfo.formatDateTime(System.currentTimeMillis()));
                    sharedPreferences.edit().putString("current_gaid", gaid).apply();
                }
            } else {
                // The first non-empty id is stored without an event, so there is no change report
                // on first sight.
                sharedPreferences.edit().putString("current_gaid", gaid).apply();
            }
        }
        finish(true);
    }

    @Override
    public boolean isReady() {
        return super.isReady();
    }
}
