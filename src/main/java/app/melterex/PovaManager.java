/*
 * Keeps an outdoor boost mode in step with system settings, a power-saving mode, a daily time
 * window and the foreground app. onServiceCreate must run first: it sets the context and
 * preferences, loads the app map, reads the current setting values, registers the observers and
 * receiver, and schedules the on and off alarms; onServiceDestory removes them again. Observers,
 * alarms and the receiver share the cached flags and mostly act by writing the boost setting,
 * whose own observer then shows or cancels an ongoing notification. While power saving is on, the
 * boost settings are switched off and marked in preferences for later restore, and a guide dialog
 * may be offered for listed foreground apps.
 */
package app.melterex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ParceledListSlice;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.feature.PovaDialogService;
import com.transsion.app.NotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import jobs.Obdaza;
import jobs.InitializableService;

import app.device.info.BackgroundExecutor;

public class PovaManager extends InitializableService {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PovaManager instance;
    /**
     * Observer and alarm callbacks are delivered through this main-looper handler, so they run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only by onServiceCreate; every other method dereferences it, so nothing here may run
     * before that call.
     */
    private Context context;
    /**
     * Holds the guide flag, guide show count, last guide time, app map JSON, remote config version
     * and the two restore flags.
     */
    private SharedPreferences prefs;

    /**
     * Whether the guide dialog may still be offered; it is loaded from prefs (default true) and,
     * once cleared, is persisted as false.
     */
    private boolean povaGuideEnabled = false;
    /**
     * Updated from outside through setPovaGuideShowing and read only to decide whether a hide
     * command is sent.
     */
    private boolean povaGuideShowing = false;
    /**
     * Maps package name to app label; parsePovaConfig can change it from a background thread while
     * onForegroundAppChanged reads it.
     */
    private final ConcurrentHashMap<String, String> povaAppMap = new ConcurrentHashMap<>();

    /**
     * One timer thread runs the delayed guide task; it is canceled in onServiceDestory, after
     * which it cannot schedule again.
     */
    private final Timer timer = new Timer();
    /**
     * The pending guide task; it is canceled before being replaced, so only the latest delay can
     * start the dialog.
     */
    private TimerTask guideTask = null;

    // 超级省电模式Observer
    private boolean ultraPowerMode = false;
    /**
     * Registered on both power-saving URIs; a change to either recomputes the combined flag from
     * both values, then updatePovaMode switches the boost settings off or restores them.
     */
    private final ContentObserver ultraPowerObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            ContentResolver resolver = context.getContentResolver();
            // Either setting equal to 1 is enough, e.g. secure 0 and system 1 gives true.
            ultraPowerMode = Settings.Secure.getInt(resolver, "super_power_saving_mode", 0) == 1
                    || Settings.System.getInt(resolver, "tran_settings_long_battery_mode", 0) == 1;
            updatePovaMode("ultraPowerMode");
        }
    };

    // Pova模式开关Observer
    private boolean povaModeEnabled = false;
    /**
     * Mirrors the boost mode setting into povaModeEnabled and shows or cancels the ongoing
     * notification to match.
     */
    private final ContentObserver povaModeObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            povaModeEnabled = Settings.System.getInt(context.getContentResolver(), "tran_outdoor_boost_mode", 0) == 1;
            Log.d("PovaManager", "onChange povaModeEnabled = " + povaModeEnabled + ", ultraPowerMode = " + ultraPowerMode);

            // Turning the mode on during power saving means it no longer needs restoring when
            // power saving ends, so the pending restore flag is dropped.
            if (povaModeEnabled && ultraPowerMode) {
                if (prefs.getBoolean("restorePovaMode", false)) {
                    prefs.edit().putBoolean("restorePovaMode", false).apply();
                }
            }

            if (povaModeEnabled) {
                showPovaNotification();
            } else {
                cancelPovaNotification();
            }

            // Any change to the boost setting, including this class's own writes, retires the
            // guide for good.
            if (povaGuideEnabled) {
                povaGuideEnabled = false;
                prefs.edit().putBoolean("povaGuideEnabled", false).apply();
            }
        }
    };

    // 自动Pova模式开关Observer
    private boolean povaAutoEnabled = false;
    /**
     * Mirrors the auto setting, then reschedules the alarms with current set to true so a window
     * edge falling on the present minute is applied at once.
     */
    private final ContentObserver povaAutoObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            povaAutoEnabled = Settings.System.getInt(context.getContentResolver(), "tran_outdoor_boost_mode_auto", 0) == 1;
            Log.d("PovaManager", "onChange povaAutoEnabled = " + povaAutoEnabled + ", ultraPowerMode = " + ultraPowerMode);

            // Same reasoning as the manual mode: an enable during power saving cancels the pending
            // restore of the auto setting.
            if (povaAutoEnabled && ultraPowerMode) {
                if (prefs.getBoolean("restorePovaAuto", false)) {
                    prefs.edit().putBoolean("restorePovaAuto", false).apply();
                }
            }

            if (povaGuideEnabled) {
                povaGuideEnabled = false;
                prefs.edit().putBoolean("povaGuideEnabled", false).apply();
            }

            schedulePovaAlarms("povaAutoEnabled", true);
        }
    };

    // 自动Pova模式自定义时间Observer
    private final ContentObserver povaAutoTimeObserver = new ContentObserver(mainHandler) {
        // Any edit of the auto time window string cancels and re-arms both alarms from the new
        // value.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            schedulePovaAlarms("povaAutoTime", true);
        }
    };

    /**
     * Fires at the window start; the mode is turned on only if auto is enabled, power saving is
     * off and the current minute is really inside the window.
     */
    private final AlarmManager.OnAlarmListener povaOnAlarm = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            Log.d("PovaManager", "onAlarm povaOn povaAutoEnabled = " + povaAutoEnabled + ", ultraPowerMode" + ultraPowerMode);

            if (povaAutoEnabled && !ultraPowerMode && isInPovaWindow()) {
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 1);
            }
            // Re-arms both alarms; because the start minute now equals the current minute,
            // schedulePovaAlarms pushes it 24 hours ahead.
            schedulePovaAlarms("povaOn", false);
        }
    };

    /**
     * Fires at the window end; the mode is turned off only if auto is still enabled and the
     * current minute is outside the window.
     */
    private final AlarmManager.OnAlarmListener povaOffAlarm = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            Log.d("PovaManager", "onAlarm povaOff povaAutoEnabled = " + povaAutoEnabled + ", ultraPowerMode" + ultraPowerMode);

            // E.g. window 22:00-06:00 at 06:00: the end is exclusive, so isInPovaWindow is false
            // and 0 is written.
            if (povaAutoEnabled && !isInPovaWindow()) {
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 0);
            }
            schedulePovaAlarms("povaOff", false);
        }
    };

    /**
     * A wall-clock change reschedules both alarms; the custom action comes from the notification
     * button and writes the mode off, which in turn cancels the notification through
     * povaModeObserver.
     */
    private final BroadcastReceiver outdoorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("PovaManager", "onReceive intent = " + intent);
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                schedulePovaAlarms("timeSet", false);
            } else if ("com.obdaza.pova_mode_off_action".equals(intent.getAction())) {
                // Uses the outer context because the parameter shadows the field.
                Settings.System.putInt(PovaManager.this.context.getContentResolver(), "tran_outdoor_boost_mode", 0);
            }
        }
    };

    public static PovaManager getInstance() {
        if (instance == null) {
            instance = new PovaManager();
        }
        return instance;
    }

    /**
     * True only when the read-only system property equals 1; an absent property reads as 0.
     */
    public boolean isMelteRexSupported() {
        return 1 == SystemProperties.getInt("ro.melterex_241209_sr_sa_0003_001.support", 0);
    }

    /**
     * Called with each new foreground package to schedule, cancel or hide the guide dialog.
     */
    public void onForegroundAppChanged(String foregroundPkg) {
        if (Obdaza.debug) {
            Log.d("PovaManager", "onForegroundAppChanged foregroundPkg = " + foregroundPkg + ", povaGuideEnable = " + povaGuideEnabled +
                    ", povaModeEnabled = " + povaModeEnabled + ", povaAutoEnabled = " + povaAutoEnabled + ", ultraPowerMode = " + ultraPowerMode +
                    ", povaGuideShowing = " + povaGuideShowing);
        }

        // The guide is considered only while it is enabled and neither boost mode nor power saving
        // is active.
        if (povaGuideEnabled && !povaModeEnabled && !povaAutoEnabled && !ultraPowerMode) {
            if (povaAppMap.containsKey(foregroundPkg)) {
                // The stored show count is read here and checked against a limit of three.
                final int count = prefs.getInt("povaGuideShowCount", 0);
                if (count >= 3) {
                    Log.i("PovaManager", "PovaGuide show up to max times");
                    return;
                }

                long last = prefs.getLong("lastPopGuideTime", 0L);
                long current = System.currentTimeMillis();
                // Shows at most once per 86,400,000 ms; last later than current (clock moved back)
                // also allows it, e.g. last 10:00 yesterday and now 09:00 is 23 h, so nothing is
                // scheduled.
                if (last > current || current - last >= 24 * 3600 * 1000L) {
                    Log.d("PovaManager", "schedule PovaDialogService");
                    if (guideTask != null) {
                        guideTask.cancel();
                    }
                    // The conditions are checked again when the task fires a minute later, because
                    // the flags may have changed in between.
                    guideTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (povaGuideEnabled && !povaModeEnabled && !povaAutoEnabled && !ultraPowerMode) {
                                Log.i("PovaManager", "startService PovaDialogService");
                                Intent intent = new Intent(context, PovaDialogService.class).putExtra("command", "show");
                                context.startService(intent);
                            }
                        }
                    };
                    // The dialog starts only after the listed app has been in front for 60
                    // seconds, unless a later foreground change cancels the task.
                    timer.schedule(guideTask, 60 * 1000L);
                }
            } else {
                // A non-listed app came to the front: drop any pending guide and hide the dialog
                // if it is on screen.
                if (guideTask != null) {
                    guideTask.cancel();
                }
                if (povaGuideShowing) {
                    Intent intent = new Intent(context, PovaDialogService.class).putExtra("command", "hide");
                    context.startService(intent);
                }
            }
        } else {
            // Guide no longer applies, so only the pending task is canceled.
            if (guideTask != null) {
                guideTask.cancel();
            }
        }
    }

    public void setPovaGuideShowing(boolean showing) {
        povaGuideShowing = showing;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        this.context = context;
        prefs = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);

        // An empty saved value means no list was ever stored, so the default list is seeded and
        // persisted instead.
        String povaAppSaved = prefs.getString("povaAppMap", "");
        if (!TextUtils.isEmpty(povaAppSaved)) {
            try {
                HashMap<String, String> apps = new Gson().fromJson(povaAppSaved, new TypeToken<HashMap<String, String>>() {
                }.getType());
                povaAppMap.putAll(apps);
            } catch (Exception e) {
                Log.e("PovaManager", "init pova apps e = " + e.getMessage());
            }
        } else {
            // Nine default package-to-label entries, used only when nothing was saved yet.
            povaAppMap.put("com.ubercab.driver", "Uber Driver");
            povaAppMap.put("sinet.startup.inDriver", "inDrive");
            povaAppMap.put("com.olacabs.oladriver", "Ola Partner");
            povaAppMap.put("com.zomato.delivery", "Zomato");
            povaAppMap.put("in.swiggy.deliveryapp", "Swiggy");
            povaAppMap.put("app.blinkit.onboarding", "Blinkit");
            povaAppMap.put("com.grabtaxi.driver2", "Grab Driver");
            povaAppMap.put("com.gojek.partner", "GoPartner");
            povaAppMap.put("com.maxim.driver", "Maxim Driver");
            prefs.edit().putString("povaAppMap", new Gson().toJson(povaAppMap)).apply();
        }

        ContentResolver resolver = context.getContentResolver();
        ultraPowerMode = Settings.Secure.getInt(resolver, "super_power_saving_mode", 0) == 1
                || Settings.System.getInt(resolver, "tran_settings_long_battery_mode", 0) == 1;
        resolver.registerContentObserver(Settings.Secure.getUriFor("super_power_saving_mode"),
                false, ultraPowerObserver);
        resolver.registerContentObserver(Settings.System.getUriFor("tran_settings_long_battery_mode"),
                false, ultraPowerObserver);

        // A default of -1 tells a never-written setting apart from one written as 0; the guide
        // check below relies on that.
        int p = Settings.System.getInt(this.context.getContentResolver(), "tran_outdoor_boost_mode", -1);
        povaModeEnabled = (p == 1);
        if (povaModeEnabled) {
            showPovaNotification();
        }
        resolver.registerContentObserver(Settings.System.getUriFor("tran_outdoor_boost_mode"),
                false, povaModeObserver);

        int p2 = Settings.System.getInt(this.context.getContentResolver(), "tran_outdoor_boost_mode_auto", -1);
        povaAutoEnabled = (p2 == 1);
        resolver.registerContentObserver(Settings.System.getUriFor("tran_outdoor_boost_mode_auto"),
                false, povaAutoObserver);
        resolver.registerContentObserver(Settings.System.getUriFor("tran_outdoor_boost_mode_auto_time"),
                false, povaAutoTimeObserver);

        // Read after the settings above, which the guide check compares against.
        povaGuideEnabled = prefs.getBoolean("povaGuideEnabled", true);

        if (povaGuideEnabled) {
            // Any value written to either setting, even 0, shows the user has already touched the
            // feature, so the guide is retired.
            if (p != -1 || p2 != -1) {
                Log.i("PovaManager", "User has used pova before, close guide step");
                povaGuideEnabled = false;
                prefs.edit().putBoolean("povaGuideEnabled", povaGuideEnabled).apply();
            }
        }

        // Applies the current power-saving state and arms the alarms; startup passes current as
        // true so a window edge on this minute is applied.
        updatePovaMode("startup");
        schedulePovaAlarms("startup", true);

        // Later config changes arrive through the listener; the current value is fetched once on a
        // background executor so the service thread is not blocked.
        RemoteConfigGetter.registerListener("os_transsion_outdoor_mode", (key, value) -> this.onRemoteConfigChanged(key, value));
        BackgroundExecutor.execute(new Runnable(){
            @Override
            public void run() {
                String value = RemoteConfigGetter.getConfig(context, "os_transsion_outdoor_mode");
                parsePovaConfig(value);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction("com.obdaza.pova_mode_off_action");
        // Not exported, so the off action is accepted only from broadcasts sent by this app, such
        // as the notification button.
        context.registerReceiver(outdoorReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onServiceDestory() {
        // Stops the timer thread and any pending guide task; it cannot be reused afterwards.
        timer.cancel();
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(ultraPowerObserver);
        resolver.unregisterContentObserver(povaModeObserver);
        resolver.unregisterContentObserver(povaAutoObserver);
        resolver.unregisterContentObserver(povaAutoTimeObserver);
        context.unregisterReceiver(outdoorReceiver);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(povaOnAlarm);
            alarmManager.cancel(povaOffAlarm);
        }
    }

    private void onRemoteConfigChanged(String key, String value) {
        parsePovaConfig(value);
    }

    /**
     * Applies a JSON config with version, povaGuideEnabled, addAppList and deleteAppList, only
     * when its version is higher than the stored one.
     */
    private void parsePovaConfig(String povaConfig) {
        Log.d("PovaManager", "povaConfigValue = " + povaConfig);
        if (!TextUtils.isEmpty(povaConfig)) {
            try {
                JSONObject povaConfigJson = new JSONObject(povaConfig);
                int povaVersion = povaConfigJson.optInt("version", 0);
                int povaConfigVersion = prefs.getInt("povaConfigVersion", 0);
                if (povaVersion > povaConfigVersion) {
                    // The config can change the guide flag only while it is still enabled; once
                    // retired, it stays off.
                    if (povaGuideEnabled) {
                        if (povaConfigJson.has("povaGuideEnabled")) {
                            povaGuideEnabled = povaConfigJson.getBoolean("povaGuideEnabled");
                        }
                    }
                    JSONObject addApps = povaConfigJson.optJSONObject("addAppList");
                    if (addApps != null) {
                        // Additions run before deletions, so a package named in both lists ends up
                        // removed.
                        for (Iterator<String> iter = addApps.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            povaAppMap.put(key, addApps.getString(key));
                        }
                    }
                    JSONObject deleteApps = povaConfigJson.optJSONObject("deleteAppList");
                    if (deleteApps != null) {
                        for (Iterator<String> iter = deleteApps.keys(); iter.hasNext(); ) {
                            String pkgName = iter.next();
                            povaAppMap.remove(pkgName);
                        }
                    }
                    // Guide flag, app map and version are written together, so a config with the
                    // same version is not applied twice.
                    prefs.edit().putBoolean("povaGuideEnabled", povaGuideEnabled)
                            .putString("povaAppMap", new Gson().toJson(povaAppMap))
                            .putInt("povaConfigVersion", povaVersion)
                            .apply();
                    // Tells observers of the provider URI that the app list changed.
                    context.getContentResolver().notifyChange(Uri.parse("content://com.obdaza.DeviceInfoProvider/povaApps"), null);
                }
            } catch (Exception e) {
                // A JSON error skips the prefs write, so the stored version stays and a later call
                // with that config version is tried again.
                Log.e("PovaManager", "parsePovaConfig e = " + e.getMessage());
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void schedulePovaAlarms(String event, boolean current) {
        String povaAutoTime = Settings.System.getString(context.getContentResolver(), "tran_outdoor_boost_mode_auto_time");
        Log.d("PovaManager", "schedulePovaAutoTime povaAutoEnabled = " + povaAutoEnabled + ", povaAutoTime = " + povaAutoTime + ", tag = " + event + ", syncState = " + current);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(povaOnAlarm);
        alarmManager.cancel(povaOffAlarm);

        // Accepts one or two digits per field, e.g. "7:05-18:30" splits into "7:05" and "18:30".
        if (povaAutoEnabled && povaAutoTime != null && povaAutoTime.matches("\\d{1,2}:\\d{1,2}-\\d{1,2}:\\d{1,2}")) {
            String[] timePeriods = povaAutoTime.split("-");

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(now.getTimeInMillis());
            c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePeriods[0].split(":")[0]));
            c1.set(Calendar.MINUTE, Integer.parseInt(timePeriods[0].split(":")[1]));
            // With current set, if the start equals this minute the mode is switched on now, since
            // this minute's alarm is about to be pushed to tomorrow.
            if (current && c1.compareTo(now) == 0 && !povaModeEnabled && !ultraPowerMode) {
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 1);
            }
            // E.g. now 09:00: start 08:30 becomes tomorrow 08:30, start 10:00 stays today at
            // 10:00.
            if (c1.compareTo(now) <= 0) {
                c1.add(Calendar.HOUR_OF_DAY, 24);
            }
            // Exact wakeup alarm at the computed wall-clock time; the listener runs on
            // mainHandler.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, c1.getTimeInMillis(), "povaOn", povaOnAlarm, mainHandler);

            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(now.getTimeInMillis());
            c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePeriods[1].split(":")[0]));
            c2.set(Calendar.MINUTE, Integer.parseInt(timePeriods[1].split(":")[1]));
            // Same for the end: if it equals this minute and the mode is on, it is switched off
            // now.
            if (current && c2.compareTo(now) == 0 && povaModeEnabled) {
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 0);
            }
            if (c2.compareTo(now) <= 0) {
                c2.add(Calendar.HOUR_OF_DAY, 24);
            }
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, c2.getTimeInMillis(), "povaOff", povaOffAlarm, mainHandler);
            Log.d("PovaManager", "setAlarm povaOn = " + new Date(c1.getTimeInMillis()) + ", povaOff = " + new Date(c2.getTimeInMillis()));
        }
    }

    private boolean isInPovaWindow() {
        // Compares the current minute with today's start and end; the start is inclusive and the
        // end is exclusive.
        boolean isInWindow = false;

        String povaTime = Settings.System.getString(context.getContentResolver(), "tran_outdoor_boost_mode_auto_time");
        if (povaTime != null && povaTime.matches("\\d{1,2}:\\d{1,2}-\\d{1,2}:\\d{1,2}")) {
            String[] timePeriods = povaTime.split("-");

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(now.getTimeInMillis());
            c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePeriods[0].split(":")[0]));
            c1.set(Calendar.MINUTE, Integer.parseInt(timePeriods[0].split(":")[1]));

            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(now.getTimeInMillis());
            c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePeriods[1].split(":")[0]));
            c2.set(Calendar.MINUTE, Integer.parseInt(timePeriods[1].split(":")[1]));

            // End not before start means a same-day window; equal start and end can never match,
            // so such a window is never active.
            if (c2.compareTo(c1) >= 0) {
                if (now.compareTo(c1) >= 0 && now.compareTo(c2) < 0) {
                    isInWindow = true;
                }
            } else {
                // 时间段跨越午夜
                if (now.compareTo(c1) >= 0 || now.compareTo(c2) < 0) {
                    isInWindow = true;
                }
            }
        }

        return isInWindow;
    }

    /**
     * Switches both boost settings off while power saving is on and restores them afterwards,
     * using the prefs flags to remember what was on.
     */
    private void updatePovaMode(String tag) {
        Log.d("PovaManager", "updatePovaMode ultraPowerMode = " + ultraPowerMode + ", povaModeEnabled = " + povaModeEnabled
                + ", povaAutoEnabled = " + povaAutoEnabled + ", tag = " + tag);
        if (ultraPowerMode) {
            // Writing the settings fires their observers, which update the cached flags, show or
            // cancel the notification, and reschedule the alarms.
            if (povaModeEnabled) {
                prefs.edit().putBoolean("restorePovaMode", true).apply();
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 0);
            }
            if (povaAutoEnabled) {
                prefs.edit().putBoolean("restorePovaAuto", true).apply();
                Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode_auto", 0);
            }
        } else {
            // A setting is restored only if it is currently off and its restore flag was set; the
            // flag is cleared first so the restore happens once.
            if (!povaModeEnabled) {
                if (prefs.getBoolean("restorePovaMode", false)) {
                    prefs.edit().putBoolean("restorePovaMode", false).apply();
                    Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode", 1);
                }
            }
            if (!povaAutoEnabled) {
                if (prefs.getBoolean("restorePovaAuto", false)) {
                    prefs.edit().putBoolean("restorePovaAuto", false).apply();
                    Settings.System.putInt(context.getContentResolver(), "tran_outdoor_boost_mode_auto", 1);
                }
            }
        }
    }

    /**
     * Creates the channel for the settings package through the system notification service and
     * locally, then posts an ongoing notification under that package's uid.
     */
    private void showPovaNotification() {
        PendingIntent povaIntent = PendingIntent.getActivity(context, 1, new Intent("com.transsion.settings.OUTDOOR_BOOST"), PendingIntent.FLAG_IMMUTABLE);
        // Restricted to this package so the not-exported outdoorReceiver gets the off broadcast.
        PendingIntent povaOffIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("com.obdaza.pova_mode_off_action").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel channel = new NotificationChannel("pova_tpms", "pova", android.app.NotificationManager.IMPORTANCE_DEFAULT);
        try {
            String pkgName = "com.android.settings";
            int uid = context.getPackageManager().getPackageUid(pkgName, 0);

            INotificationManager.Stub.asInterface(ServiceManager.getService("notification"))
                    .createNotificationChannelsForPackage(pkgName, uid, new ParceledListSlice<>(Arrays.asList(channel)));
            ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.ic_pova_notification)
                    .setContentTitle(context.getString(R.string.pova_notification_title))
                    .setContentText(context.getString(R.string.pova_notification_summary))
                    .setContentIntent(povaIntent)
                    .setOngoing(true)
                    .addAction(0, context.getString(R.string.pova_notification_button), povaOffIntent)
                    .build();
            // Assignment replaces every flag set by the builder, leaving only the ongoing-event
            // flag.
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            // Posted with tag "tag_" plus the package name and id 100; cancelPovaNotification must
            // use the same package, tag, id and user to remove it.
            NotificationManager.instance().enqueueNotification(pkgName, pkgName, uid, Process.myPid(),
                    "tag_" + pkgName, 100, notification, UserHandle.myUserId());
        } catch (Exception e) {
            Log.e("PovaManager", "showPovaNotification e = " + e.getMessage());
        }
    }

    /**
     * Removes the notification posted by showPovaNotification using the same package, tag, id and
     * user.
     */
    private void cancelPovaNotification() {
        try {
            String pkgName = "com.android.settings";
            int pid = Process.myPid();
            int uid = context.getPackageManager().getPackageUid(pkgName, 0);

            NotificationManager.instance().cancelNotification(pkgName, pkgName, uid, pid,
                    "tag_" + pkgName, 100, UserHandle.myUserId());
        } catch (Exception e) {
            Log.e("PovaManager", "cancelNotification e = " + e.getMessage());
        }
    }
}
