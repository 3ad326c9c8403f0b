/* Stand-in for the vendor binder SDK's screen receiver (com.transsion.sdk.binder), which is not published. */
package com.transsion.sdk.binder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listener.ScreenStateListener;

/** Tells its listener when the screen turns on or off. */
public class ScreenStateReceiver extends BroadcastReceiver {
    private final ScreenStateListener listener;

    public ScreenStateReceiver(ScreenStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenStateChange(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenStateChange(false);
        }
    }
}
