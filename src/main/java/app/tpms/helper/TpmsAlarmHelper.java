package app.tpms.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.keepalive2.TpmsService;

/**
 * Listens for the keep-alive alarm, which UniversalBroadcastReceiver relays as the local
 * "com.obdaza.wake_up_action", and hands each tick to the app service's keep-alive listeners.
 */
public class TpmsAlarmHelper {

    public TpmsAlarmHelper(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TpmsService.getInstance().onAliveTrigger(2, intent.getIntExtra("interval", 0));
            }
        }, new IntentFilter("com.obdaza.wake_up_action"));
    }
}
