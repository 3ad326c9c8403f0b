/*
 * Drives the global os_supreme_user_experience setting from the remote com_obdaza_gdpr_timeout
 * value, a count of days. doJob applies the current value once, registers a listener so that later
 * changes are applied again, and then reports success. The switch is on once the days since first
 * boot reach the timeout, and off before that.
 */
package com.obdaza.cloudControl;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import jobs.Obdaza;
import jobs.SubJob;
import jobs.SubJobListener;

public class GdprSwitchController extends SubJob {

    public GdprSwitchController(SubJobListener listener, Context context) {
        super(listener, context);
    }

    private void setSupremeSwitch(boolean state) {
        ContentResolver cr = context.getContentResolver();
        if (state) {
            Settings.Global.putInt(cr,
                    "os_supreme_user_experience", 1);
        } else {
            Settings.Global.putInt(cr,
                    "os_supreme_user_experience", 0);
        }
    }

    private void changeSupremeSwitchIfNeeded(String string) {
        Log.d(TAG, "changeSupremeSwitchIfNeeded value = " + string);
        // A null or empty value leaves the setting untouched.
        if (TextUtils.isEmpty(string)) return;

        try {
            int timeout = Integer.parseInt(string);
            long fbt = Obdaza.getFirstBootTime(context);
            // When the first-boot time is 0, the setting is left as it is.
            if (fbt != 0) {
                long current = System.currentTimeMillis();

                // Counts whole days since first boot, rounded down. For example, 36 hours gives 1,
                // so a timeout of 2 keeps the switch off, while a timeout of 0 turns it on at
                // once.
                int elapsedDay = (int) ((current - fbt) / (1000 * 60 * 60 * 24));
                Log.i(TAG, "Already past " + elapsedDay + " days while timeout is " + timeout);

                if (elapsedDay >= timeout) {
                    setSupremeSwitch(true);
                } else {
                    setSupremeSwitch(false);
                }
            }
        } catch (Exception e) {
            // A non-numeric value, or any other failure in the steps above, turns the switch off.
            setSupremeSwitch(false);
            Log.e(TAG, e.toString());
        }
    }

    private void onGdprTimeoutChanged(String key, String value) {
        changeSupremeSwitchIfNeeded(value);
    }

    @Override
    public void doJob() {
        changeSupremeSwitchIfNeeded(RemoteConfigGetter.getConfig(context, "com_obdaza_gdpr_timeout"));
        RemoteConfigGetter.registerListener("com_obdaza_gdpr_timeout", (key, value) -> onGdprTimeoutChanged(key, value));
        finish(true);
    }
}
