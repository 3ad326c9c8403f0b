/*
 * Relays system broadcasts into the app's local broadcast bus. One shared instance, created
 * through getInstance, registers itself in its private constructor for package-change broadcasts
 * and for connectivity, power, screen, time, locale and idle-mode broadcasts. Each intent it
 * receives is handed to a background executor and re-sent through LocalBroadcastManager. Intents
 * with no action but an interval extra are re-sent under a wake-up action. The public no-argument
 * constructor registers nothing itself.
 */
package com.obdaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.athena.AthenaDelegator;

import app.device.info.BackgroundExecutor;

public class UniversalBroadcastReceiver extends BroadcastReceiver {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed, already registered object.
     */
    private static volatile UniversalBroadcastReceiver instance;

    public UniversalBroadcastReceiver() {}

    /**
     * The first call builds the instance, which registers with the given context; later calls
     * ignore context and return the same object.
     */
    public static UniversalBroadcastReceiver getInstance(Context context) {
        if (instance == null) {
            synchronized (AthenaDelegator.class) {
                if (instance == null) {
                    instance = new UniversalBroadcastReceiver(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("Obdaza", "Universal onReceive action = " + intent.getAction());

        // goAsync keeps the broadcast open after onReceive returns, so the relay can run on the
        // executor thread; the pending result must be finished once the relay is done.
        final PendingResult pr = goAsync();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Intents without an action but with an "interval" extra are wake-up alarms
                if (intent.getAction() == null && intent.hasExtra("interval")) {
                    // Copies all extras, interval included, onto a new intent with the wake-up
                    // action, so local listeners can match alarms by action.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obdaza.wake_up_action").putExtras(intent));
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                // Closes the pending broadcast; until this runs, the system counts the receiver as
                // still busy.
                pr.finish();
            }
        });
    }

    private UniversalBroadcastReceiver(Context context) {
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter1.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter1.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a package: data URI and match only a filter with that scheme,
        // while the other actions carry no data, so they sit in a separate filter.
        filter1.addDataScheme("package");

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter2.addAction(Intent.ACTION_USER_PRESENT);
        filter2.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter2.addAction(Intent.ACTION_POWER_CONNECTED);
        filter2.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter2.addAction(Intent.ACTION_SCREEN_ON);
        filter2.addAction(Intent.ACTION_SCREEN_OFF);
        filter2.addAction(Intent.ACTION_HEADSET_PLUG);
        filter2.addAction(Intent.ACTION_SHUTDOWN);
        filter2.addAction(Intent.ACTION_DATE_CHANGED);
        filter2.addAction(Intent.ACTION_TIME_CHANGED);
        filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter2.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        // RECEIVER_EXPORTED lets broadcasts sent from outside this app, including the system's,
        // reach the receiver.
        context.registerReceiver(this, filter1, Context.RECEIVER_EXPORTED);
        context.registerReceiver(this, filter2, Context.RECEIVER_EXPORTED);
    }
}
