package com.obdaza.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.info.BackgroundExecutor;
import app.tpms.update.ApkInstaller;

/**
 * Registered by UpdateManager once the update package is complete: installs it at the next
 * screen off, off the main thread.
 */
public class UpdateScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TPMS", "UpdateScreenOffReceiver: screen off, install");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        BackgroundExecutor.getHandler().post(() -> new ApkInstaller().startStaticInstall(context));
    }
}
