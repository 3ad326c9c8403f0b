package com.transsion.track.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.athena.AthenaDelegator;

/**
 * The tracker's receiver of the relayed package and boot broadcasts: installs and removals are
 * tracked, the shutdown time is kept and reported with the next boot.
 */
public class TrackEventReceiver extends BroadcastReceiver {
    private final Context context;

    public TrackEventReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        AthenaDelegator tracker = AthenaDelegator.getInstance(context);
        String now = String.valueOf(System.currentTimeMillis());
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                String versionName = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                    versionName = info.versionName;
                } catch (Exception e) {
                    // removed again meanwhile: reported without a version
                }
                tracker.trackInstallInfo(pkg, versionName, now);
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                tracker.trackUninstall(pkg, "", now);
                break;
            case Intent.ACTION_SHUTDOWN:
                sp.edit().putLong("track_last_shutdown_time", System.currentTimeMillis()).apply();
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                tracker.trackBootAndShutdown(sp.getLong("track_last_shutdown_time", 0L));
                break;
            default:
                break;
        }
    }
}
