package com.obdaza.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.tpms.update.NetworkUtils;
import app.tpms.update.UpdateManager2;
import app.tpms.update.UpdatePrefs;

/**
 * Registered by UpdateManager while a self-update download waits for the network: resumes the
 * download when the network is back.
 */
public class UpdateNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String updateStatus = UpdatePrefs.getInstance(context).getString("update_status");
        Log.d("TPMS", "UpdateNetworkReceiver: updateStatus = " + updateStatus);
        if (NetworkUtils.isNetworkAvailable(context) && "update_status_downing".equals(updateStatus)) {
            UpdateManager2.getInstance().startDownload(true);
        }
    }
}
