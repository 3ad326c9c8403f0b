/*
 * Provides a Quick Settings tile that switches a mode stored in Settings.Global
 * os_super_mecha_mode and pushes the change to ActivityManager through setDisturbStatus. While
 * tran_led_lighting_led_on is 1, the tile shows as unavailable, and an active mode is switched off
 * and remembered in mechaSuspended so it can be restored later. The static initComponents enables
 * the tile component only when /sys/pdlc/pdlc/tran_pdlc_cmd exists, seeds the mode from that file
 * and resends the status on screen-on. updateTile holds all tile logic; onClick, onStartListening
 * and the settings observer only decide whether it runs as a click.
 */
package com.obdaza.feature;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.device.info.DeviceInfo;

@SuppressLint("Override")
public class DynaVueService extends TileService {
    private final static String TAG = "DynaVueService";
    /**
     * Static, so the suspension survives recreation of the service within one process but not a
     * process restart. Set when the LED setting forces the mode off; cleared when a non-click
     * update restores it.
     */
    private static boolean mechaSuspended = false;
    /**
     * Created once and reused; registered again on every onStartListening and removed in
     * onStopListening.
     */
    private ContentObserver settingObserver;

    // Calls the hidden ActivityManager.hookDisturbStatus(int) through reflection
    public static boolean setDisturbStatus(Context context, int status) {
        Log.i(TAG, "hookDisturbStatus: status = " + status);
        // Returns true only if the reflective call completes. A missing method or an exception
        // thrown inside it returns false, and updateTile then leaves both tile and setting
        // unchanged on a click.
        try {
            ActivityManager amManager = context.getSystemService(ActivityManager.class);
            Class amClz = Class.forName("android.app.ActivityManager");
            Method hookDisturbStatus = amClz.getDeclaredMethod("hookDisturbStatus",
                    new Class[]{int.class});
            hookDisturbStatus.invoke(amManager, status);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Log.e(TAG, "hookDisturbStatus: e = " + e);
            return false;
        }
    }

    /**
     * The component state follows whether the control file exists, and DONT_KILL_APP keeps the
     * running process alive. When the file exists and is non-empty, its value goes into
     * os_super_mecha_mode, unless the LED setting is 1, in which case 0 is written. A non-numeric
     * value makes parseInt throw; the catch logs it, and the screen-on receiver is then never
     * registered.
     */
    public static void initComponents(Context context) {
        try {
            File file = new File("/sys/pdlc/pdlc/tran_pdlc_cmd");
            int state = file.exists() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            Log.i(TAG, "init components state = " + state);
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, DynaVueService.class), state,
                    PackageManager.DONT_KILL_APP);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                String pdlcValue = DeviceInfo.readFileToString(file);
                Log.i(TAG, "init sync from pdlc value = " + pdlcValue);
                if (!TextUtils.isEmpty(pdlcValue)) {
                    boolean ledOn = 1 == Settings.Global.getInt(context.getContentResolver(),
                            "tran_led_lighting_led_on", 0);
                    String disturbStatus = ledOn ? "0" : pdlcValue;
                    Settings.Global.putInt(context.getContentResolver(),
                            "os_super_mecha_mode", Integer.parseInt(disturbStatus));
                }
                // On each screen-on while the mode setting is 1, status 4001 is sent again.
                LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean mechaOn = 1 == Settings.Global.getInt(context.getContentResolver(),
                                "os_super_mecha_mode", 0);
                        if (mechaOn) {
                            setDisturbStatus(context, 4001);
                        }
                    }
                }, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        } catch (Exception e) {
            Log.e(TAG, "init e = " + e.getMessage());
        }
    }

    /**
     * With the LED on, the mode is forced to 0, a prior on state is remembered, and the tile
     * becomes unavailable. With the LED off, a non-click update first restores a suspended mode. A
     * click requests the opposite state, 4001 to turn on and 4000 to turn off, and only on success
     * updates tile and setting. Example: mode 1, LED turns on, so mode becomes 0 and
     * mechaSuspended true; when the LED turns off, the observer runs this with false and the mode
     * returns to 1.
     */
    private void updateTile(boolean fromClick) {
        ContentResolver resolver = getContentResolver();
        Tile tile = getQsTile();
        Icon icon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_dyna_vue);
        String label = getString(R.string.dyna_vue);
        boolean mechaOn = 1 == Settings.Global.getInt(resolver, "os_super_mecha_mode", 0);
        boolean ledOn = 1 == Settings.Global.getInt(resolver, "tran_led_lighting_led_on", 0);
        Log.d(TAG, "Tile updateTile fromClick = " + fromClick + ", isActive = " + mechaOn +
                ", lightingOn = " + ledOn);
        if (ledOn) {
            if (mechaOn) {
                Settings.Global.putInt(resolver, "os_super_mecha_mode", 0);
                mechaSuspended = true;
            }
            applyTileState(tile, label, icon, Tile.STATE_UNAVAILABLE);
        } else {
            // A click does not consume the suspension; mechaSuspended stays true until a non-click
            // update runs with the LED off.
            if (!fromClick && mechaSuspended) {
                setDisturbStatus(getApplicationContext(), 4001);
                Settings.Global.putInt(resolver, "os_super_mecha_mode", 1);
                mechaSuspended = false;
                mechaOn = true;
            }
            if (fromClick) {
                boolean newState = !mechaOn;
                boolean success = newState ? setDisturbStatus(getApplicationContext(), 4001) :
                        setDisturbStatus(getApplicationContext(), 4000);
                if (success) {
                    applyTileState(tile, label, icon, newState ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    Settings.Global.putInt(resolver, "os_super_mecha_mode", newState ? 1 : 0);
                }
            } else {
                applyTileState(tile, label, icon, mechaOn ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }
        }
    }

    /**
     * updateTile() comes last because the setters only change the local Tile object until it is
     * pushed.
     */
    private void applyTileState(Tile tile, String label, Icon icon, int state) {
        tile.setLabel(label);
        tile.setIcon(icon);
        tile.setState(state);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        Log.d(TAG, "Tile tapped");
        updateTile(true);
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "Start listening");
        updateTile(false);
        // The Handler binds to the looper of the thread running onStartListening, so onChange, and
        // with it updateTile, runs on that thread.
        if (settingObserver == null) {
            settingObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateTile(false);
                }
            };
        }
        // notifyForDescendants is false, so only this exact setting URI triggers updates. Changes
        // to os_super_mecha_mode are not observed; the tile reads it only on start listening,
        // clicks and LED changes.
        getContentResolver().registerContentObserver(Settings.Global.getUriFor("tran_led_lighting_led_on"),
                false,
                settingObserver);
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "Stop Listening");
        // The field is kept after unregistering so the next onStartListening registers the same
        // observer again.
        if (settingObserver != null) {
            getContentResolver().unregisterContentObserver(settingObserver);
        }
    }

    @Override
    public void onTileAdded() {
        Log.d(TAG, "Tile added");
    }

    @Override
    public void onTileRemoved() {
        Log.d(TAG, "Tile removed");
    }
}
