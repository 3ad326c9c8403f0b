package app.job;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.ColorDisplayManager;
import android.location.LocationManager;
import android.net.NetworkPolicyManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import app.athena.AthenaDelegator;
import jobs.PeriodicSubJob;
import jobs.SubJobListener;

/**
 * Weekly snapshot of toggles as bundles of button name and status. Status is 1 or 0, except
 * navigation_mode.
 */
public class FunctionStatusJob extends PeriodicSubJob {
    public static final long INTERVAL = 7 * 24 * 60 * 60 * 1000L; // 7 day in millis

    /**
     * Read once at class load, so a change to the property is seen only after a process restart.
     */
    public static final boolean gameModeDisabled = "1".equals(SystemProperties.get("ro.os_game_def_off"));
    /**
     * Used when smart_panel_status is unset. Game mode is bit 0x10 (16), so the default is on
     * unless the property turns it off.
     */
    private static final int smartPanelDefault = gameModeDisabled ? 0 : 16;

    public FunctionStatusJob(SubJobListener listener, Context context) {
        super(listener, context, INTERVAL, "function_status");
    }

    @Override
    public void doJob() {
        ContentResolver contentResolver = context.getContentResolver();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int isLocationOpen = locationManager.isLocationEnabled() ? 1 : 0;

        BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();
        int isBlueToothOpen = blu.isEnabled() ? 1 : 0;

        // Only zen_mode 1 counts as on. Any other value, including other nonzero ones, reports 0.
        int Interruption = Settings.Global.getInt(contentResolver, "zen_mode", 0);
        int isInterruptionOpen = Interruption == 1 ? 1 : 0;

        // Reported as "auto_rotate". A value of 1 means the accelerometer rotation setting is on.
        int RotationLock = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        int isRotationLockOpen = RotationLock == 1 ? 1 : 0;

        int smartPanel = Settings.Global.getInt(contentResolver, "smart_panel_status", smartPanelDefault);
        boolean gameMode = (smartPanel & 0x10) != 0;
        int isGameModeOpen = gameMode ? 1 : 0;

        // Any nonzero state counts as on.
        int oneHandState = SystemProperties.getInt("sys.onehand.state", 0);
        int isOneHandOpen = oneHandState != 0 ? 1 : 0;

        int Mode = Settings.Global.getInt(context.getContentResolver(), "doze_whatsapp_mode", 0);
        int isModeOpen = Mode == 1 ? 1 : 0;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int isBatterySaverOpen = pm.isPowerSaveMode() ? 1 : 0;

        ColorDisplayManager colorDisplayManager = context.getSystemService(ColorDisplayManager.class);
        boolean isNightModeActivated = colorDisplayManager.isNightDisplayActivated();
        int isNightModeOpen = isNightModeActivated ? 1 : 0;

        NetworkPolicyManager policyManager = NetworkPolicyManager.from(context);
        boolean isDataSaver = policyManager.getRestrictBackground();
        int isDataSaverOpen = isDataSaver ? 1 : 0;

        int isBikeMode = Settings.Global.getInt(contentResolver, "bike_mode_enabled", 0);
        int isBikeModeOpen = isBikeMode == 1 ? 1 : 0;

        // Night UI mode from the current configuration, which is separate from the night display
        // color filter read above.
        int isUiModeNight = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;

        List<Bundle> bundleList = new ArrayList<>();

        Bundle eventValues = new Bundle();
        eventValues.putString("button", "location");
        eventValues.putInt("status", isLocationOpen);
        bundleList.add(eventValues);

        Bundle eventValues1 = new Bundle();
        eventValues1.putString("button", "bluetooth");
        eventValues1.putInt("status", isBlueToothOpen);
        bundleList.add(eventValues1);

        Bundle eventValues2 = new Bundle();
        eventValues2.putString("button", "donot_disturb");
        eventValues2.putInt("status", isInterruptionOpen);
        bundleList.add(eventValues2);

        Bundle eventValues3 = new Bundle();
        eventValues3.putString("button", "auto_rotate");
        eventValues3.putInt("status", isRotationLockOpen);
        bundleList.add(eventValues3);

        Bundle eventValues4 = new Bundle();
        eventValues4.putString("button", "game_mode");
        eventValues4.putInt("status", isGameModeOpen);
        bundleList.add(eventValues4);

        Bundle eventValues5 = new Bundle();
        eventValues5.putString("button", "single_hand");
        eventValues5.putInt("status", isOneHandOpen);
        bundleList.add(eventValues5);

        Bundle eventValues6 = new Bundle();
        eventValues6.putString("button", "whatsapp_mode");
        eventValues6.putInt("status", isModeOpen);
        bundleList.add(eventValues6);

        Bundle eventValues7 = new Bundle();
        eventValues7.putString("button", "battery_saver");
        eventValues7.putInt("status", isBatterySaverOpen);
        bundleList.add(eventValues7);

        Bundle eventValues8 = new Bundle();
        eventValues8.putString("button", "night_display");
        eventValues8.putInt("status", isNightModeOpen);
        bundleList.add(eventValues8);

        Bundle eventValues9 = new Bundle();
        eventValues9.putString("button", "data_saver");
        eventValues9.putInt("status", isDataSaverOpen);
        bundleList.add(eventValues9);

        Bundle eventValues10 = new Bundle();
        eventValues10.putString("button", "bike_mode");
        eventValues10.putInt("status", isBikeModeOpen);
        bundleList.add(eventValues10);

        Bundle eventValues11 = new Bundle();
        eventValues11.putString("button", "uimode_night");
        eventValues11.putInt("status", isUiModeNight);
        bundleList.add(eventValues11);

        // The raw setting value is sent, -1 when unset. It is not reduced to 0/1 like the others.
        int isNavigationModeOpen = Settings.Secure.getInt(contentResolver, "navigation_mode", -1);
        Bundle eventValues12 = new Bundle();
        eventValues12.putString("button", "navigation_mode");
        eventValues12.putInt("status", isNavigationModeOpen);
        bundleList.add(eventValues12);

        AthenaDelegator.getInstance(context).trackFunctionStatus(bundleList);

        finish(true);
    }
}
