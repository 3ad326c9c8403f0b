package com.obdaza.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import app.tpms.update.UpdatePrefs;
import jobs.BuildInfo;

/**
 * Receives the result of ApkInstaller's install session; a success is seen (and tracked) by
 * UpdateManager2 when the new version starts, a failure is tracked here.
 */
public class UpdateInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d("TPMS", "UpdateInstallReceiver: status = " + status + ", message = " + message);
        if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                    "0", UpdatePrefs.getInstance(context).getString("down_md5"),
                    UpdatePrefs.getInstance(context).getLong("down_version") + " install fail: " + message,
                    DeviceInfo.readOsVersion(), "2.13");
        }
    }
}
