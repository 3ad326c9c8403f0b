/*
 * Sets up the app process at start-up: onCreate installs the class as the default
 * uncaught-exception handler, then picks one of three modes. Full mode applies stored
 * push-component settings, loads native keys into Obdaza and starts services; cloud mode sets only
 * the host URL; any other mode is handed to NetworkState. Crashes are saved as deduplicated stack
 * traces in a file and flagged in the "polymeric_config_pref" preferences, and a later full-mode
 * start uploads the newest one. applyComponentConfig must run before initServices, because it can
 * change pushEnabled, which initServices reads.
 */
package com.obdaza;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.ContextHolder;
import app.athena.AthenaDelegator;
import com.obdaza.cloudControl.GdprSwitchController;
import com.obdaza.feature.DynaVueService;
import com.transsion.app.NotificationManager;
import com.transsion.push.NotificationListener;
import com.transsion.push.PushManager;
import com.transsion.push.TPushListener;
import com.transsion.push.bean.PushMessage;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.device.info.NetworkState;

import net.domain.DomainUtils;

import jobs.BuildInfo;
import jobs.Obdaza;

import push.receiver.PushReceiver;

import app.remote2.RemoteSettingsConfig;

import app.device.info.ComponentCompat;

import gardevan.GardeVanUpdateJob;
import mqtt.MqttManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoreApplication extends Application implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Starts true; applyComponentConfig may overwrite it from the "twibida" preference, and
     * initServices reads it to decide whether to start the push client.
     */
    private boolean pushEnabled = true;
    /**
     * Set once in onCreate; true only in full mode when AthenaDelegator supports this context. It
     * gates both the upload of saved crashes and the config tracking event.
     */
    private boolean crashReportingEnabled = false;

    static {
        // Runs when the class is loaded, so the library is present before any of the native key
        // methods below can be called.
        System.loadLibrary("tpms_jni");
    }

    public static native String getHolaKey();

    public static native String getRemoteCfgCloudKey();

    public static native String getRemoteCfgLocalKey();

    /**
     * Records the first boot time at most once. If it is already nonzero, nothing happens; if it
     * is zero and the network is up, it is recorded now; if it is zero and the network is down, a
     * receiver waits for a connectivity action.
     */
    private void initWhenNetworkReady() {
        long firstBootTime = Obdaza.getFirstBootTime(this);
        if (firstBootTime == 0 && DeviceInfo.isNetworkAvailable(this)) {
            Obdaza.recordFirstBootTime(this);
        } else if (firstBootTime == 0 && !DeviceInfo.isNetworkAvailable(this)) {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                @Override // android.content.BroadcastReceiver
                public void onReceive(Context context, Intent intent) {
                    // The network is checked again on each broadcast, so a broadcast that still
                    // finds no network leaves the receiver registered for the next one.
                    if (DeviceInfo.isNetworkAvailable(CoreApplication.this)) {
                        // Re-entering takes the recording branch now that the network is
                        // available, and the receiver then unregisters so it cannot record twice.
                        CoreApplication.this.initWhenNetworkReady();
                        LocalBroadcastManager.getInstance(CoreApplication.this).unregisterReceiver(this);
                    }
                }
            }, intentFilter);
        }
    }

    private void initKeys() {
        // Each native key is passed to its own Obdaza setter; services started later in
        // initServices depend on these values being set.
        Obdaza.setApiBaseUrl(getHolaKey());
        Obdaza.setHostUrl(getRemoteCfgCloudKey());
        Obdaza.setServerUrl(getRemoteCfgLocalKey());
    }

    /**
     * Synchronized so that two threads crashing at once cannot interleave the read, trim and
     * rewrite of the same file. An identical trace already in the file causes an early return that
     * leaves the preferences untouched.
     */
    private synchronized void saveExceptionLog(String trace) {
        File filesDir = getFilesDir();
        File file = new File(filesDir, "exception");
        if (!file.exists()) {
            file.mkdir();
        }
        File file2 = new File(file, "exception");
        List<String> readFileLines = DeviceInfo.readFileLines(file2, 0, 255);
        if (readFileLines == null) {
            readFileLines = new ArrayList<>();
        }
        for (String line : readFileLines) {
            if (line.equals(trace)) {
                return;
            }
        }
        // Keep only the newest 49 entries before appending the new one
        int size = readFileLines.size();
        if (size > 49) {
            // Example: with 60 stored lines, the first 11 are removed, leaving 49; appending the
            // new trace makes 50, so the file never holds more than 50 entries after a write.
            for (int i = 0; i < size - 49; i++) {
                if (readFileLines.size() > 0) {
                    readFileLines.remove(0);
                }
            }
        }
        readFileLines.add(trace);
        DeviceInfo.writeListToFile(file2, readFileLines);
        // commit writes synchronously, which matters here because uncaughtException force-stops
        // the package right after this method returns.
        SharedPreferences sharedPreferences = getSharedPreferences("polymeric_config_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("exceptionUpload", true);
        // Stores the index of the trace just appended (49 in the example above), which
        // uploadSavedExceptions later reads to choose the one line it reports.
        edit.putInt("exceptionId", readFileLines.size() - 1);
        edit.commit();
    }

    /**
     * Called only in cloud mode; it does nothing here and is package-private, so a subclass in the
     * same package can override it.
     */
    void onFallbackInit() {
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ContextHolder.init(this);
        boolean fullMode = NetworkState.checkFullMode(this);
        this.crashReportingEnabled = fullMode && AthenaDelegator.isSupportedForContext(this);
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed before any mode-specific set-up, so crashes during the rest of
        // start-up are also saved.
        Thread.setDefaultUncaughtExceptionHandler(this);
        if (fullMode) {
            try {
                // Failures are logged and swallowed so that key loading and service start-up still
                // run when the component config cannot be applied.
                applyComponentConfig();
            } catch (Exception e) {
                Log.e("TPMS", "processComponentConfig e = " + e.getMessage());
            }
            initKeys();
            initServices();
        } else if (NetworkState.checkCloudMode(this)) {
            Obdaza.setHostUrl(getRemoteCfgCloudKey());
            onFallbackInit();
        } else {
            NetworkState.handleDefaultMode(this);
        }
        long costTime = SystemClock.elapsedRealtime() - elapsedRealtime;
        Log.i("Obdaza", "onCreate costTime = " + costTime + ", ver = " + BuildConfig.VERSION_NAME);
    }

    /**
     * Starts Obdaza, analytics, push (when enabled) and the push client on the calling thread,
     * moves slower system tweaks to a background thread, then schedules the hourly job and starts
     * domain resolution.
     */
    void initServices() {
        new Obdaza().start(this);
        initWhenNetworkReady();
        if (AthenaDelegator.isSupportedForContext(this)) {
            AthenaDelegator.getInstance(this);
            if (Obdaza.debug) {
                AthenaDelegator.setTrackingEnabled(true);
            }
        }
        if (this.pushEnabled) {
            PushManager.getInstance().init(this);
            registerPushListeners(this);
        }
        final Context applicationContext = getApplicationContext();
        // The push client reads its stored config and connects; it also listens for config updates.
        MqttManager.getInstance(applicationContext).reloadConfig();
        // Each background step is independent, and the last three are wrapped in their own try
        // blocks, so one failing setting does not stop the others.
        BackgroundExecutor.execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                new GdprSwitchController(null, applicationContext).run2();
                new RemoteSettingsConfig(applicationContext);
                DynaVueService.initComponents(applicationContext);
                boolean repairMode = true;
                try {
                    // Only a stored value of 1 disables the package. If the setting is absent,
                    // getInt throws, the catch logs it and nothing is disabled.
                    if (1 != Settings.Global.getInt(applicationContext.getContentResolver(), "os_reboot_to_repair_mode")) {
                        repairMode = false;
                    }
                    if (repairMode) {
                        Log.d("Obdaza", "demomode disable in repair mode");
                        applicationContext.getPackageManager().setApplicationEnabledSetting("com.transsion.demomode", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                } catch (Exception e) {
                    Log.e("Obdaza", "demomode disable in repair mode e = " + e.getMessage());
                }
                try {
                    File file = new File(applicationContext.getFilesDir(), "NCloud");
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                } catch (Exception ignored) {
                    Log.d("Obdaza", "delete NCloud file");
                }
                try {
                    // The flag 1 on both calls is DONT_KILL_APP; the state 1 enables the feedback
                    // activity and 2 disables it, depending on the system property.
                    if ("1".equals(DeviceInfo.getSystemProperty("persist.sys.fans.support"))) {
                        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName("com.idea.questionnaire", "com.transsion.xfeedback.ui.home.SplashActivity"), 1, 1);
                    } else {
                        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName("com.idea.questionnaire", "com.transsion.xfeedback.ui.home.SplashActivity"), 2, 1);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        scheduleDailyJob(this);
        UniversalBroadcastReceiver.getInstance(this);
        // GardeVanUpdateJob runs only from onSuccess, i.e. after DomainUtils has initialised with
        // these domains.
        String[] strArr = {"test-one.example", "test-two.example", "pre.example", "config.example", "auth.example"};
        DomainUtils.initDomains(getApplicationContext(), strArr, new DomainUtils.DomainCallback() {
            @Override // net.domain.DomainUtils.DomainCallback
            public void onFail() {
                // On failure only a log line is written, so GardeVanUpdateJob does not run in that
                // process.
                Log.d("TPMS", "GslbSdk initialization failed");
            }

            @Override // net.domain.DomainUtils.DomainCallback
            public void onSuccess(Map<String, String> map) {
                Log.i("TPMS", "init success :" + map.toString());
                new GardeVanUpdateJob(null, CoreApplication.this).run2();
            }
        });
    }

    /**
     * A pending job with id -10000 is kept only if it is already hourly (3600000 ms) with network
     * type 0, meaning no network requirement. Otherwise a job is scheduled under the same id,
     * which replaces any existing job with different settings.
     */
    private void scheduleDailyJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = jobScheduler.getPendingJob(-10000);
        if (pendingJob == null || pendingJob.getIntervalMillis() != 3600000 || pendingJob.getNetworkType() != 0) {
            Log.i("Obdaza", "DailyJobService have not scheduled");
            JobInfo.Builder builder = new JobInfo.Builder(-10000, new ComponentName(context.getPackageName(), DailyJobService.class.getName()));
            builder.setRequiredNetworkType(0);
            // Using the minimum flex lets the job run only in the shortest window the platform
            // allows at the end of each hour.
            builder.setPeriodic(3600000L, JobInfo.getMinFlexMillis());
            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());
            return;
        }
        Log.i("Obdaza", pendingJob + " have scheduled");
    }

    private void registerPushListeners(final Context context) {
        // Only message receipt and SDK-init success are forwarded to PushReceiver; the other
        // callbacks just log.
        PushManager.getInstance().registerPushListener(new TPushListener() {
            @Override // com.transsion.push.TPushListener
            public void onPushReceive(long messageId, PushMessage message, int type) {
                Log.d("Obdaza", "onPushReceive " + messageId);
            }

            @Override // com.transsion.push.TPushListener
            public void onMessageReceive(long messageId, String message, int type) {
                Log.d("Obdaza", "onMessageReceive " + messageId);
                PushReceiver.handleMessage(context, messageId, message);
            }

            @Override // com.transsion.push.TPushListener
            public void onSdkInitSuccess(String clientId, String phoneNumber) {
                Log.d("Obdaza", "onSdkInitSuccess " + clientId);
                PushReceiver.handleSdkInitSuccess(context, clientId, phoneNumber);
            }

            @Override // com.transsion.push.TPushListener
            public void onNotificationShow(long messageId, String pkg) {
                Log.d("Obdaza", "onNotificationShow " + messageId);
            }

            @Override // com.transsion.push.TPushListener
            public void onClickException(long messageId, String reason) {
                Log.d("Obdaza", "onClickException " + messageId + ", " + reason);
            }
        });
        PushManager.getInstance().registerNotificationListener(new NotificationListener() {
            @Override // com.transsion.push.NotificationListener
            public void onNotificationRequest(PushMessage pushMessage, Notification notification, int i, int i2) {
                // Marks the push as shown, sends its fields to analytics, then posts the
                // notification under the sending package with tag "tag_" plus that package. The id
                // is the message id cast to int, which keeps only its low 32 bits.
                Log.d("Obdaza", "onNotificationRequest" + pushMessage.toString());
                PushManager.getInstance().trackShow(pushMessage, true);
                AthenaDelegator.getInstance(context).trackPushDataUpload(String.valueOf(pushMessage.messageId), pushMessage.type, pushMessage.notiDes, Long.valueOf(pushMessage.timeStamp), pushMessage.notiTitle, pushMessage.notiExType, pushMessage.notiImgEx, pushMessage.notiTxtEx, pushMessage.notiOpenType, pushMessage.notiOpenContent);
                try {
                    NotificationManager.instance().enqueueNotification(pushMessage.packageName, pushMessage.packageName, i, i2, "tag_" + pushMessage.packageName, (int) pushMessage.messageId, notification, 0);
                } catch (RemoteException e) {
                    Log.e("TPMS", "enqueueNotification e = " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs only when a config update or a pending crash upload is flagged. For example, with
     * twibidaCfgUpdate true and twibida false, each listed push component is set to state 2
     * (disabled) unless it already has that state; then the update flag is cleared and reboot is
     * reset to false.
     */
    private void applyComponentConfig() {
        boolean changed;
        SharedPreferences sharedPreferences = getSharedPreferences("polymeric_config_pref", Context.MODE_PRIVATE);
        boolean cfgUpdate = sharedPreferences.getBoolean("twibidaCfgUpdate", false);
        boolean exceptionUpload = sharedPreferences.getBoolean("exceptionUpload", false);
        Log.d("Obdaza", "twCfgUpdate: " + cfgUpdate);
        if (cfgUpdate || exceptionUpload) {
            // If crash reporting is off, exceptionUpload stays true here and is checked again on
            // the next start.
            if (exceptionUpload && this.crashReportingEnabled) {
                AthenaDelegator.getInstance(this);
                uploadSavedExceptions();
            }
            this.pushEnabled = sharedPreferences.getBoolean("twibida", true);
            Log.d("Obdaza", "twEnable: " + this.pushEnabled);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (cfgUpdate) {
                PackageManager packageManager = getApplicationContext().getPackageManager();
                for (String str : new String[]{"com.transsion.push.broadcast.TimerBroadcastReceiver", "com.transsion.push.broadcast.FCMMessageReceiver", "com.transsion.push.service.JobHandleService", "com.transsion.push.service.PushJobIntentService", "com.transsion.push.broadcast.HandlerBroadcastReceiver"}) {
                    ComponentName componentName = new ComponentName("com.obdaza", str);
                    // State 1 enables and 2 disables. A component still in state 0 (manifest
                    // default) differs from both, so its first update always writes an explicit
                    // state.
                    int newState = this.pushEnabled ? 1 : 2;
                    int componentEnabledSetting = packageManager.getComponentEnabledSetting(componentName);
                    Log.d("Obdaza", "component: " + str + ", old: " + componentEnabledSetting + ", new: " + newState);
                    if (newState != componentEnabledSetting) {
                        ComponentCompat.setComponentEnabled(getApplicationContext(), componentName, newState);
                    }
                }
                int enabledValue = this.pushEnabled ? 1 : 0;
                if (this.crashReportingEnabled) {
                    AthenaDelegator.getInstance(this).trackPolymericConfig(BuildInfo.VersionTags.versionPrefix, "twibida", enabledValue, "2.13");
                }
                edit.putBoolean("twibidaCfgUpdate", false);
                changed = true;
            } else {
                changed = false;
            }
            // Only a config update reaches commit; when the upload flag alone is set,
            // uploadSavedExceptions clears it through its own commit.
            if (changed) {
                edit.putBoolean("reboot", false);
                edit.commit();
            }
        }
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread thread, Throwable th) {
        try {
            String stackTraceString = DeviceInfo.getStackTraceString(th, 99);
            // An empty trace string is not saved, so no blank entry is written and the upload flag
            // is not raised.
            if (!TextUtils.isEmpty(stackTraceString)) {
                Log.d("Obdaza", "uncaughtException exMsg: " + stackTraceString);
                saveExceptionLog(stackTraceString);
            }
        } catch (Exception e) {
            Log.e("TPMS", "unExceptionHandler e = " + e.getMessage());
        }
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage("com.obdaza");
    }

    private void uploadSavedExceptions() {
        BackgroundExecutor.execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SharedPreferences sharedPreferences = CoreApplication.this.getSharedPreferences("polymeric_config_pref", Context.MODE_PRIVATE);
                File filesDir = CoreApplication.this.getFilesDir();
                File file = new File(filesDir, "exception");
                if (!file.exists()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("exceptionUpload", false);
                    editor.commit();
                    return;
                }
                List<String> readFileLines = DeviceInfo.readFileLines(new File(file, "exception"), 0, 255);
                if (readFileLines == null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("exceptionUpload", false);
                    editor.commit();
                    return;
                }
                int exceptionId = sharedPreferences.getInt("exceptionId", 0);
                if (exceptionId < readFileLines.size()) {
                    String trace = readFileLines.get(exceptionId);
                    AthenaDelegator.getInstance(CoreApplication.this.getApplicationContext()).trackUncaughtException(BuildInfo.VersionTags.versionPrefix, exceptionId, trace, "2.13");
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("exceptionUpload", false);
                editor.commit();
            }
        });
    }
}
