package app.dcs.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.transsion.dataservice.util.DCSUtils;

import java.util.List;

import app.telemetry.TelemetryManager;
import jobs.SubJob;
import jobs.SubJobListener;
import tracking.EventBuilder;

/**
 * Once per device: reports the operator of each SIM present ("operator"), stores its subscriber id
 * per slot (track_first_boot_sim1/2) and sets track_first_boot_info_done, after which DCSReceiver
 * reports SIMs as they are loaded.
 */
public class FirstBootInfoSubJob extends SubJob {

    public FirstBootInfoSubJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public boolean isReady() {
        SharedPreferences sp = TelemetryManager.getInstance().getDcsPreferences();
        return sp != null && !sp.getBoolean("track_first_boot_info_done", false);
    }

    @Override
    public void doJob() {
        SharedPreferences sp = TelemetryManager.getInstance().getDcsPreferences();
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (list != null) {
                for (SubscriptionInfo info : list) {
                    int slot = info.getSimSlotIndex();
                    if (info.getMccString() == null || info.getMncString() == null) continue;
                    Bundle bundle = new Bundle();
                    bundle.putInt("yys", slot + 1);
                    bundle.putString("mcc", info.getMccString());
                    bundle.putString("mnc", info.getMncString());
                    new EventBuilder("operator", 9999).c(bundle, null).b();
                    String subscriberId = DCSUtils.getSubscriberId(info.getSubscriptionId());
                    if (!TextUtils.isEmpty(subscriberId)) {
                        sp.edit().putString(slot == 0 ? "track_first_boot_sim1" : "track_first_boot_sim2", subscriberId).apply();
                    }
                }
            }
        } catch (Exception e) {
            DCSUtils.logger.error("first boot info " + e);
        }
        sp.edit().putBoolean("track_first_boot_info_done", true).apply();
    }
}
