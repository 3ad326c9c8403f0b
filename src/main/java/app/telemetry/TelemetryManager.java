/*
 * Sets up a single shared telemetry manager that configures the f_2 library and registers one
 * DCSReceiver for local broadcasts and for SIM and Bluetooth system broadcasts. It also watches
 * two settings that together decide the userExperience flag. initialize must run first: it stores
 * the context that getDcsPreferences and the observer read, evaluates the settings once, and then
 * starts the collection jobs only if the flag is on. Each time the flag reads as off, the observer
 * stores a gdpr_close JSON record in the "tcrypto" preferences unless one is already there.
 */
package app.telemetry;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.dataservice.DCSReceiver;
import com.transsion.dataservice.util.DCSUtils;
import com.transsion.ga.f_2;

import app.dcs.jobs.DataUsageSubJob;
import app.dcs.jobs.FirstBootInfoSubJob;
import app.dcs.jobs.GeneralSheetSubJob;
import app.dcs.jobs.NetDurationSubJob;

import app.athena.ThreadUtils;

import jobs.SubJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TelemetryManager {

    /**
     * Set by initialize, returned by getDebugMode, and passed to the logger and to f_2.N.
     */
    private boolean debugMode;
    /**
     * True when either watched setting equals 1; settingsObserver recomputes it on each change.
     */
    private boolean userExperience = false;
    private Context context;
    private String userId;
    private static TelemetryManager instance;
    /**
     * Turned on by initialize; getDcsPreferences chooses its file name from this flag.
     */
    private boolean initialized = false;

    private TelemetryManager() {
    }

    public static TelemetryManager getInstance() {
        if (instance == null) instance = new TelemetryManager();
        return instance;
    }

    /**
     * Builds the four sub jobs only when userExperience is true at call time, and each one runs
     * run2 as a separate task through ThreadUtils.executeIo. If the flag is off, the list is empty
     * and nothing runs. The observer never calls this method, so turning the flag on later starts
     * no jobs here.
     */
    private void startTasks(Context context) {
        List<SubJob> tasks = new ArrayList<>();
        if (getUserExperience()) {
            tasks.add(new GeneralSheetSubJob(null, context));
            tasks.add(new FirstBootInfoSubJob(null, context));
            tasks.add(new NetDurationSubJob(null, context));
            tasks.add(new DataUsageSubJob(null, context));
        }
        for (SubJob job : tasks) {
            ThreadUtils.executeIo(new Runnable() {
                @Override
                public void run() {
                    job.run2();
                }
            });
        }
    }

    /**
     * Returns "shared_preference_of_dcs" once initialize has run and "shared_preference_of_dcs2"
     * otherwise. Any exception is logged through DCSUtils.logger and becomes a null result, so
     * callers must handle null.
     */
    public SharedPreferences getDcsPreferences() {
        try {
            if (this.initialized)
                return context.getSharedPreferences("shared_preference_of_dcs", Context.MODE_PRIVATE);
            return context.getSharedPreferences("shared_preference_of_dcs2", Context.MODE_PRIVATE);
        } catch (Exception exception) {
            DCSUtils.logger.i(Log.getStackTraceString(exception));
            return null;
        }
    }

    public void initialize(Context context, boolean debugMode) {
        this.debugMode = debugMode;
        this.initialized = true;
        // Stored before the observer is called below, because onChange reads context.
        this.context = context.getApplicationContext();
        f_2.b0(3);
        f_2.N(context, "transsion", 9999, debugMode, false);
        f_2.Z(50 * 1024 * 1024);
        DCSUtils.logger.setDebug(debugMode);
        DCSUtils.logger.info("DCS module version 3.0");
        DCSReceiver dcsReceiver = new DCSReceiver(context);
        IntentFilter intentFilterX = new IntentFilter();
        intentFilterX.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilterX.addAction("android.intent.action.SCREEN_ON");
        intentFilterX.addAction("android.intent.action.SCREEN_OFF");
        intentFilterX.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilterX.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilterX.addAction("android.intent.action.HEADSET_PLUG");
        intentFilterX.addAction("android.intent.action.ACTION_SHUTDOWN");
        // These actions reach the receiver only when they are posted through LocalBroadcastManager
        // inside this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(dcsReceiver, intentFilterX);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("android.intent.action.SIM_STATE_CHANGED");
        intentFilter2.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter2.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter2.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        // This filter is registered with the system using RECEIVER_EXPORTED, so broadcasts sent by
        // other apps are delivered too.
        context.registerReceiver(dcsReceiver, intentFilter2, Context.RECEIVER_EXPORTED);
        // Both URIs share one observer, so a change to either setting recomputes the combined
        // flag; descendant URIs are not watched.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("user_experience"), false, this.settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("os_supreme_user_experience"), false, this.settingsObserver);
        // Calling onChange directly sets userExperience from the current settings before
        // startTasks reads it; without this the flag would keep its default of false and no jobs
        // would start.
        settingsObserver.onChange(true);
        startTasks(context);
    }

    public boolean getDebugMode() {
        return this.debugMode;
    }

    public boolean getUserExperience() {
        return this.userExperience;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Runs its callbacks on the main thread and is registered only in initialize, after context
     * has been set.
     */
    private final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Example: user_experience 0 and os_supreme_user_experience 1 give true; if both
            // settings are missing they default to 0, which gives false.
            userExperience = Settings.System.getInt(context.getContentResolver(), "user_experience", 0) == 1 || Settings.Global.getInt(context.getContentResolver(), "os_supreme_user_experience", 0) == 1;
            DCSUtils.logger.info("user_experience : " + userExperience);
            try {
                f_2.B(userExperience);
                if (!userExperience) {
                    // Record a single gdpr_close event once the user opts out
                    SharedPreferences sharedPreference = context.getSharedPreferences("tcrypto", Context.MODE_PRIVATE);
                    // The key is never removed here, so after the first opt-out every later
                    // opt-out returns at this check, even if the user opted back in between.
                    if (sharedPreference.contains("gdpr_close"))
                        return;
                    // net holds the ordinal of the network type enum, so the stored number depends
                    // on that enum's declaration order.
                    JSONObject jSONObject = new JSONObject()
                            .put("event", "gdpr_close")
                            .put("ts", System.currentTimeMillis())
                            .put("tid", 999961000019L)
                            .put("net", DCSUtils.getNetworkType(context).ordinal())
                            .put("eparam", "{}");
                    // apply writes the record to disk asynchronously and does not report failure.
                    sharedPreference.edit().putString("gdpr_close", jSONObject.toString()).apply();
                }
            } catch (
                    Exception exception) {
                // A JSONException from put or any failure in f_2.B is printed and ignored;
                // userExperience has already been updated by then.
                exception.printStackTrace();
            }
        }
    };
}
