package com.transsion.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.privovan.NotiCenterManager;

/**
 * Keeps the stored rule-file rows in step with installs: a removed package loses its row, an
 * added or replaced one rebuilds the rows from the downloaded file.
 */
public class NotiCenterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;
        String pkg = data.getSchemeSpecificPart();
        String action = intent.getAction();
        Log.d("os_noti_center_NotiCenterReceiver", "onReceive: action = " + action + ", pkg = " + pkg);
        if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            NotiCenterManager.getInstance().removeRulesFromDb(pkg);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            NotiCenterManager.getInstance().rebuildRulesDb();
        }
    }
}
