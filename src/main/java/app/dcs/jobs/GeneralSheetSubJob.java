package app.dcs.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.transsion.dataservice.util.DCSUtils;

import java.util.Locale;

import app.telemetry.TelemetryManager;
import dcs.config.DeviceIdCache;
import jobs.SubJob;
import jobs.SubJobListener;
import tracking.EventBuilder;

/** Once a day: the device's general sheet (model, OS, locale, network, ids) as "general_sheet". */
public class GeneralSheetSubJob extends SubJob {

    public GeneralSheetSubJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public boolean isReady() {
        SharedPreferences sp = TelemetryManager.getInstance().getDcsPreferences();
        return sp != null && !DCSUtils.formatTime("yyyy-MM-dd", System.currentTimeMillis())
                .equals(sp.getString("track_general_sheet_day", ""));
    }

    @Override
    public void doJob() {
        Bundle bundle = new Bundle();
        bundle.putString("brand", Build.BRAND);
        bundle.putString("model", Build.MODEL);
        bundle.putInt("sdk", Build.VERSION.SDK_INT);
        bundle.putString("lang", Locale.getDefault().toString());
        bundle.putInt("net", DCSUtils.getNetworkType(context).ordinal());
        DeviceIdCache ids = DeviceIdCache.getInstance();
        bundle.putString("iid", ids.getId("iid"));
        bundle.putString("iid2", ids.getId("iid2"));
        new EventBuilder("general_sheet", 9999).c(bundle, null).b();
        TelemetryManager.getInstance().getDcsPreferences().edit()
                .putString("track_general_sheet_day", DCSUtils.formatTime("yyyy-MM-dd", System.currentTimeMillis())).apply();
    }
}
