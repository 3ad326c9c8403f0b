/*
 * Turns system broadcasts into usage events for network sessions, screen state, charging, SIM
 * operator, Bluetooth pairing and connections, and wired headsets. Each broadcast is handled in a
 * task given to ThreadUtils.executeIo. The constructor's task and those handlers share the
 * receiver's fields, which carry state from one broadcast to the next: the open network interval,
 * the last battery status and charge start, and whether a headset is plugged in. A
 * SharedPreferences store from TelemetryManager keeps Bluetooth connect times per device address
 * and the last subscriber ID per SIM slot. Events go to EventBuilder.
 */
package com.transsion.dataservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.dataservice.util.DCSUtils;
import com.transsion.ga.f_2;

import java.lang.reflect.Method;
import java.util.List;

import tracking.EventBuilder;

import norberix.ScreenStateTracker;

import app.telemetry.TelemetryManager;

import app.athena.ThreadUtils;

public class DCSReceiver extends BroadcastReceiver {
    /**
     * Network type whose interval is being timed from networkChangeTime; NETWORK_NONE means no
     * interval is open.
     */
    private DCSUtils.NetworkType networkType = DCSUtils.NetworkType.NETWORK_NONE;
    /**
     * Wall-clock start of the open network interval in milliseconds; set to 0 after a disconnect
     * report, and the disconnect and shutdown branches require it to be non-zero.
     */
    private long networkChangeTime;

    /**
     * Last battery status acted on by the power branch; it starts at 0, so the first broadcast
     * that carries a status always gets past the unchanged-status check.
     */
    private int batteryStatus = 0;
    /**
     * elapsedRealtime at the last switch into CHARGING; used for the duration reported when
     * charging stops.
     */
    private long chargeStartTime = 0;
    /**
     * 1 while a wired headset is believed to be plugged in, 0 otherwise; paired with
     * headsetPlugTime, measured on the elapsedRealtime clock.
     */
    private int headsetPlugged = 0;
    private long headsetPlugTime = 0;

    /**
     * Set once a full charge has been reported, so repeated power broadcasts do not report it again.
     * Cleared when the battery level drops below full.
     */
    private boolean chargeComplete = false;

    /**
     * Seeds the headset state from the output devices already present, so that unplugging a
     * headset that was in before this receiver existed still yields a duration.
     */
    public DCSReceiver(final Context context) {
        // The device query runs in the executeIo task, and any exception is only logged at debug
        // level.
        ThreadUtils.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    AudioDeviceInfo [] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    if (devices != null) {
                        for (AudioDeviceInfo audioDeviceInfo : devices) {
                            int audioDeviceType = audioDeviceInfo.getType();
                            if (audioDeviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                    audioDeviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                // Any wired headphone or headset among the outputs counts as
                                // plugged, and the timer starts now rather than at the real plug
                                // time.
                                headsetPlugged = 1;
                                headsetPlugTime = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                } catch (Exception e) {
                    DCSUtils.logger.debug(Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Maps the device's major Bluetooth class to a fixed label, with "UNKNOWN" for values outside
     * the listed constants; callers run it inside their try blocks.
     */
    private String getMajorClassName(BluetoothDevice device) {
        String majorName;
        switch (device.getBluetoothClass().getMajorDeviceClass()) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                majorName = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                majorName = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                majorName = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                majorName = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                majorName = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                majorName = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                majorName = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                majorName = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                majorName = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                majorName = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                majorName = "UNCATEGORIZED";
                break;
            default:
                majorName = "UNKNOWN";
                break;
        }
        return majorName;
    }

    /**
     * Reports an ACL connection and stores the connect time under the device address, so
     * reportBluetoothDisconnected can compute how long the link lasted.
     */
    private void reportBluetoothConnected(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Without a device address or a default adapter, nothing is reported; a TrackData
            // tagged "unbluetooth" with cnt 1 is passed to f_2.H(9999).d0 under "data_discard".
            if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || adapter == null) {
                TrackData trackData = new TrackData()
                        .l("en", "unbluetooth")
                        .d("cnt", 1);
                f_2.H(9999).d0("data_discard", trackData,
                        9999);
                return;
            }
            // The class is written in hex, padded to an even number of digits: 0x200 gives "200",
            // which has length 3 and becomes "0x0200"; 0x1f00 gives "0x1f00".
            String codStr = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
            if (!codStr.startsWith("0x")) {
                int length = codStr.length();
                codStr = ((length % 2 == 0) ? "0x" : "0x0") + codStr;
            }
            Bundle bundle = new Bundle();
            bundle.putString("wldz", bluetoothDevice.getAddress());
            bundle.putString("lylx", adapter.getAddress());
            bundle.putString("name", bluetoothDevice.getName() == null ? "" :
                    bluetoothDevice.getName());
            bundle.putString("type", getMajorClassName(bluetoothDevice));
            bundle.putString("cod", codStr);
            bundle.putInt("cnct", 1);
            new EventBuilder("unbluetooth", 9999)
                    .c(bundle, null)
                    .b();
            // The wall-clock connect time is keyed by the device address; a later connect
            // overwrites it.
            SharedPreferences dcsPreferences = TelemetryManager.getInstance().getDcsPreferences();
            if (dcsPreferences != null) {
                dcsPreferences.edit().putLong(bluetoothDevice.getAddress(), System.currentTimeMillis()).apply();
            }
        } catch (Exception e) {
            DCSUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Reports an ACL disconnection with the same device fields as a connect plus cnct 0, and adds
     * the link duration when a connect time was stored.
     */
    private void reportBluetoothDisconnected(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || adapter == null) {
                TrackData trackData = new TrackData()
                        .l("en", "unbluetooth")
                        .d("cnt", 1);
                f_2.H(9999).d0("data_discard", trackData,
                        9999);
                return;
            }
            String codStr = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
            if (!codStr.startsWith("0x")) {
                int length = codStr.length();
                codStr = ((length % 2 == 0) ? "0x" : "0x0") + codStr;
            }
            Bundle bundle = new Bundle();
            bundle.putString("wldz", bluetoothDevice.getAddress());
            bundle.putString("lylx", adapter.getAddress());
            bundle.putString("name", bluetoothDevice.getName() == null ? "" :
                    bluetoothDevice.getName());
            bundle.putString("type", getMajorClassName(bluetoothDevice));
            bundle.putString("cod", codStr);

            SharedPreferences dcsPreferences = TelemetryManager.getInstance().getDcsPreferences();
            if (dcsPreferences != null) {
                // A stored 0 or a missing key means no matching connect was seen, so the bundle
                // gets no "time" entry.
                long connectTime = dcsPreferences.getLong(bluetoothDevice.getAddress(), 0);
                if (connectTime > 0) {
                    long duration = System.currentTimeMillis() - connectTime;
                    bundle.putLong("time", duration);
                    // The entry is reset to 0 so that a second disconnect for the same device does
                    // not report the same interval again.
                    dcsPreferences.edit().putLong(bluetoothDevice.getAddress(), 0).apply();
                }
                // The disconnect event is only built when the preferences store exists; without it
                // nothing is reported.
                bundle.putInt("cnct", 0);
                new EventBuilder("unbluetooth", 9999).c(bundle, null).b();
            }
        } catch (Exception e) {
            DCSUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Handles every broadcast in an executeIo task, branching on the action; the final context and
     * intent are captured for that task.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        ThreadUtils.executeIo(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                DCSUtils.logger.info("DCSReceiver onReceive action = " + action);
                // Network intervals: a switch between two connected types closes the old interval
                // and opens a new one, and going to no network closes the interval.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    DCSUtils.NetworkType networkTypeCurr = DCSUtils.getNetworkType(context);
                    long currentTime = System.currentTimeMillis();
                    if (networkTypeCurr != DCSUtils.NetworkType.NETWORK_NONE) {
                        // Only a change from one connected type to a different one is reported;
                        // coming from NETWORK_NONE just opens a new interval.
                        if (networkType != DCSUtils.NetworkType.NETWORK_NONE && networkType != networkTypeCurr) {
                            // Durations of a week or more (or a clock moved backwards) are not reported
                            if (currentTime < networkChangeTime ||
                                    (currentTime - networkChangeTime) >= 604800000L) {
                                networkType = networkTypeCurr;
                                networkChangeTime = currentTime;
                                return;
                            }
                            Bundle bundle = new Bundle();
                            // The ordinal depends on the declaration order of
                            // DCSUtils.NetworkType, so reordering that enum changes the reported
                            // values.
                            bundle.putInt("net", networkType.ordinal());
                            // Despite the key name, the start time is formatted to the minute.
                            bundle.putString("start_hour", DCSUtils.formatTime("yyyy-MM-dd HH:mm",
                                    networkChangeTime));
                            bundle.putLong("duration", currentTime - networkChangeTime);
                            new EventBuilder("net_duration", 9999)
                                    .c(bundle, null)
                                    .b();
                        }
                        // These lines also run when the type is unchanged, so a repeated broadcast
                        // for the same network restarts the interval without reporting it.
                        networkType = networkTypeCurr;
                        networkChangeTime = currentTime;
                    } else if (networkType != DCSUtils.NetworkType.NETWORK_NONE && networkChangeTime != 0) {
                        if (currentTime < networkChangeTime ||
                                (currentTime - networkChangeTime) >= 604800000L) {
                            // The interval is dropped without a report, and the state returns to
                            // NONE with time 0.
                            networkType = networkTypeCurr;
                            networkChangeTime = 0;
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("net", networkType.ordinal());
                        bundle.putString("start_hour", DCSUtils.formatTime("yyyy-MM-dd HH:mm",
                                networkChangeTime));
                        bundle.putLong("duration", currentTime - networkChangeTime);
                        new EventBuilder("net_duration", 9999)
                                .c(bundle, null)
                                .b();
                        networkType = networkTypeCurr;
                        networkChangeTime = 0;
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen changes are passed straight to the ScreenStateTracker singleton.
                    ScreenStateTracker.getInstance().onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ScreenStateTracker.getInstance().onScreenOff();
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    // A null receiver makes registerReceiver return the last sticky battery
                    // broadcast without registering anything, so the current battery state is read
                    // on each power plug event.
                    Intent intentBattery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (intentBattery == null) {
                        return;
                    }
                    int batteryStatusTmp = intentBattery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // The extra is in tenths of a degree Celsius: 325 becomes 32.5.
                    float temperature = (float) intentBattery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                    int batteryLevel = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int batteryScale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int plugged = intentBattery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    DCSUtils.logger.info("batteryChanged status = " + batteryStatusTmp + ", temperature = " + temperature +
                            ", level = " + batteryLevel + ", scale = " + batteryScale + ", plugged = " + plugged);
                    // Plug sources map AC to 1, USB to 2 and wireless to 3; any other value,
                    // including unplugged, stays 0.
                    int plugType = 0;
                    switch (plugged) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            plugType = 1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            plugType = 2;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            plugType = 3;
                            break;
                    }

                    // Dropping below full re-arms the full-charge report for the next time the
                    // level reaches full.
                    if (batteryLevel < batteryScale && chargeComplete) {
                        chargeComplete = false;
                    }

                    // Report a full charge only once
                    if (!chargeComplete && batteryLevel >= batteryScale
                            && (batteryStatusTmp == BatteryManager.BATTERY_STATUS_FULL || batteryStatusTmp == BatteryManager.BATTERY_STATUS_CHARGING)) {
                        chargeComplete = true;
                        Bundle bundle = new Bundle();
                        // Unlike the charge start and stop events, "ll" here is the raw level as
                        // an int, not a percent string.
                        bundle.putInt("ll", batteryLevel);
                        bundle.putFloat("temp", temperature);
                        bundle.putInt("ig", plugType);
                        bundle.putInt("type", 3);
                        new EventBuilder("charge", 9999)
                                .c(bundle, null)
                                .b();
                        // This early return leaves batteryStatus unchanged, so a CHARGING status
                        // seen here is still treated as a new status on the next broadcast.
                        return;
                    }

                    // Only a change of status goes on to a start or stop report.
                    if (batteryStatusTmp == batteryStatus) {
                        return;
                    }
                    DCSUtils.logger.debug("action = " + action + " status = " + batteryStatusTmp);
                    // Integer percent: level 45 of scale 100 gives 45, 1 of 3 gives 33, and a
                    // scale of 0 or less gives 0.
                    int percent = batteryScale >0 ? batteryLevel * 100 /batteryScale : 0;
                    // Entering CHARGING records the status and starts the charge clock, then
                    // reports type 1 with the plug source.
                    if (batteryStatusTmp == BatteryManager.BATTERY_STATUS_CHARGING) {
                        batteryStatus = batteryStatusTmp;
                        chargeStartTime = SystemClock.elapsedRealtime();
                        DCSUtils.logger.debug("status = " + batteryStatusTmp + ", plugged = " + plugged);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("temp", temperature);
                        bundle.putInt("type", 1);
                        bundle.putInt("ig", plugType);
                        bundle.putString("ll", percent + "%");
                        new EventBuilder("charge", 9999)
                                .c(bundle, null)
                                .b();
                    } else if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && chargeStartTime != 0) {
                        batteryStatus = batteryStatusTmp;
                        Bundle bundle = new Bundle();
                        bundle.putFloat("temp", temperature);
                        bundle.putInt("type", 2);
                        bundle.putString("ll", percent + "%");
                        long chargeDuration = SystemClock.elapsedRealtime() - chargeStartTime;
                        bundle.putLong("duration", chargeDuration);
                        new EventBuilder("charge", 9999)
                                .c(bundle, null)
                                .b();
                    }
                } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                    try {
                        SharedPreferences dcsPreferences = TelemetryManager.getInstance().getDcsPreferences();
                        // SIM reports wait until the "track_first_boot_info_done" flag is set;
                        // with null preferences this test passes, but the later check on the
                        // preferences stops any report.
                        if (dcsPreferences == null || dcsPreferences.getBoolean("track_first_boot_info_done", false)) {
                            String state = intent.getStringExtra("ss");
                            if ("LOADED".equals(state)) {
                                // The slot comes from the "phone" extra and defaults to 0; only
                                // the active subscription in that slot is considered.
                                int phoneId = intent.getIntExtra("phone", 0);

                                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                                if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                                    for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                                        if (phoneId != subscriptionInfo.getSimSlotIndex()) {
                                            continue;
                                        }

                                        // Slot 0 uses the sim1 key, and every other slot shares
                                        // the sim2 key.
                                        String key = phoneId == 0 ? "track_first_boot_sim1" :
                                                "track_first_boot_sim2";
                                        String subscriberId = DCSUtils.getSubscriberId(subscriptionInfo.getSubscriptionId());
                                        // A slot is reported only when its subscriber ID is
                                        // non-empty and differs from the one stored for it, so
                                        // each new SIM in a slot is reported once.
                                        if (!TextUtils.isEmpty(subscriberId) && dcsPreferences != null &&
                                                !TextUtils.equals(subscriberId, dcsPreferences.getString(key, ""))) {
                                            Bundle bundle = new Bundle();
                                            // Slots are numbered from 1 in the report: slot 0
                                            // gives 1.
                                            bundle.putInt("yys", phoneId + 1);
                                            if (subscriptionInfo.getMccString() != null && subscriptionInfo.getMncString() != null) {
                                                bundle.putString("mcc", subscriptionInfo.getMccString());
                                                bundle.putString("mnc", subscriptionInfo.getMncString());
                                            } else {
                                                try {
                                                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                                    // When SubscriptionInfo lacks MCC or MNC,
                                                    // getSimOperatorNumeric(int) is looked up by
                                                    // reflection and called for this subscription;
                                                    // failures are logged, and the bundle then lacks the
                                                    // codes.
                                                    Method method = TelephonyManager.class.getMethod("getSimOperatorNumeric", int.class);
                                                    String MccAndMnc = (String) method.invoke(telephonyManager, subscriptionInfo.getSubscriptionId());
                                                    // The first three digits are the MCC and the rest
                                                    // the MNC: "310260" gives "310" and "260"; strings
                                                    // of three characters or fewer are ignored.
                                                    if (!TextUtils.isEmpty(MccAndMnc) && MccAndMnc.length() > 3) {
                                                        bundle.putString("mcc", MccAndMnc.substring(0, 3));
                                                        bundle.putString("mnc", MccAndMnc.substring(3));
                                                    }
                                                } catch (Exception e) {
                                                    DCSUtils.logger.error(Log.getStackTraceString(e));
                                                }
                                            }

                                            // Without both codes no operator event is built; a
                                            // TrackData tagged "operator" with cnt 1 is passed to
                                            // f_2.H(9999).d0 under "data_discard".
                                            if (!bundle.containsKey("mcc") || !bundle.containsKey("mnc")) {
                                                TrackData trackData = new TrackData()
                                                        .l("en", "operator")
                                                        .d("cnt", 1);
                                                f_2.H(9999)
                                                        .d0("data_discard", trackData,
                                                                9999);
                                            } else {
                                                new EventBuilder("operator", 9999)
                                                        .c(bundle, null)
                                                        .b();
                                            }
                                            // The subscriber ID is stored on both paths, so a SIM
                                            // whose codes could not be read is not retried.
                                            dcsPreferences.edit().putString(key, subscriberId).apply();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        DCSUtils.logger.error(Log.getStackTraceString(e));
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    try {
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        // Only the transition to BOND_BONDED is reported; other bond states and a
                        // missing device are ignored.
                        if (bondState != BluetoothDevice.BOND_BONDED || bluetoothDevice == null) {
                            return;
                        }
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || adapter == null) {
                            TrackData trackData = new TrackData()
                                    .l("en", "bluetooth")
                                    .d("cnt", 1);
                            f_2.H(9999).d0("data_discard", trackData,
                                    9999);
                            return;
                        }
                        // The device class is padded the same way as in reportBluetoothConnected.
                        String codStr = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
                        if (!codStr.startsWith("0x")) {
                            int length = codStr.length();
                            codStr = ((length % 2 == 0) ? "0x" : "0x0") + codStr;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("wldz", bluetoothDevice.getAddress());
                        bundle.putString("lylx", adapter.getAddress());
                        bundle.putString("name", bluetoothDevice.getName() == null ? "" :
                                bluetoothDevice.getName());
                        bundle.putString("type", getMajorClassName(bluetoothDevice));
                        bundle.putString("cod", codStr);
                        // A pairing event carries the device fields without cnct or duration.
                        new EventBuilder("bluetooth", 9999)
                                .c(bundle, null)
                                .b();
                    } catch (Exception e) {
                        DCSUtils.logger.error(Log.getStackTraceString(e));
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // Link up and down events are delegated; those methods handle a null device
                    // themselves.
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    reportBluetoothConnected(bluetoothDevice);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    reportBluetoothDisconnected(bluetoothDevice);
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    // A plug broadcast without a "state" extra is ignored; 0 means unplugged and 1
                    // means plugged.
                    if (intent.hasExtra("state")) {
                        int state = intent.getIntExtra("state", 0);
                        if (state == 0) {
                            if (headsetPlugged == 1) {
                                long duration = SystemClock.elapsedRealtime() - headsetPlugTime;
                                // Sessions shorter than 3000 ms (3 seconds) are not reported, but
                                // the plugged flag is still cleared.
                                if (duration >= 3000) {
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("dur", duration);
                                    new EventBuilder("earphone", 9999)
                                            .c(bundle, null)
                                            .b();
                                }
                                headsetPlugged = 0;
                            }
                        } else if (state == 1) {
                            // A repeated plug broadcast restarts the timer, shortening the session
                            // that is reported later.
                            headsetPlugged = 1;
                            headsetPlugTime = SystemClock.elapsedRealtime();
                        }
                    }
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    // On shutdown any open headset session is flushed first, then any open network
                    // interval, since that state is lost when the device powers off.
                    if (headsetPlugged == 1) {
                        long duration = SystemClock.elapsedRealtime() - headsetPlugTime;
                        if (duration >= 3000) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("dur", duration);
                            new EventBuilder("earphone", 9999)
                                    .c(bundle, null)
                                    .b();
                        }
                        headsetPlugged = 0;
                    }
                    if (networkType != DCSUtils.NetworkType.NETWORK_NONE && networkChangeTime != 0) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < networkChangeTime ||
                                (currentTime - networkChangeTime) >= 604800000L) {
                            // This return happens after the headset flush, so only the stale
                            // network interval is dropped.
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("net", networkType.ordinal());
                        bundle.putString("start_hour", DCSUtils.formatTime("yyyy-MM-dd HH:mm",
                                networkChangeTime));
                        bundle.putLong("duration", currentTime - networkChangeTime);
                        new EventBuilder("net_duration", 9999)
                                .c(bundle, null)
                                .b();
                        // The state is reset so that a later disconnect broadcast cannot report
                        // the same interval again.
                        networkType = DCSUtils.NetworkType.NETWORK_NONE;
                        networkChangeTime = 0;
                    }
                }
            }
        });
    }
}
