/*
 * Lazily builds one shared instance. Depending on NetworkState, it starts telemetry, package
 * receivers and background sub-jobs, keeps a userExperienceEnabled flag in step with the
 * user_experience system setting, configures f_2 and takes the gaTracker handle. Nearly every
 * track method returns at once while that flag is false, logs its inputs when Obdaza.debug is set,
 * collects keyed values into a TrackData and passes it to gaTracker.d0 or e0 with an event name
 * and a numeric id. A few build a Bundle for EventBuilder or record into StatsManager instead.
 * Instances come only from getInstance, which keeps the first Context it is given.
 */
package app.athena;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceFeatures;
import app.device.info.DeviceInfo;
import app.device.info.NetworkState;
import app.event.ApiEvent;
import app.event.CommandEvent;
import app.event.KeyguardOnScreenEvent;
import app.event.NotificationStateEvent;
import app.job.SubJobFactory;
import app.job.TrackEvent;
import app.telemetry.TelemetryManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.f_2;
import com.transsion.track.basic.TrackEventReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jobs.BuildInfo;
import jobs.Obdaza;
import jobs.SubJob;

import tracking.EventBuilder;

/**
 * Track methods take no lock; they read userExperienceEnabled, appContext and gaTracker directly,
 * so they only work on the instance returned by getInstance after its constructor has finished.
 */
public class AthenaDelegator {

    /**
     * Resolved once by the static initializer at the end of the class through resolveDataPath. A
     * systemTrackDir value set later is never seen here, and the fallback /data/ot/ keeps its
     * trailing slash.
     */
    public static final String dataPath;

    /**
     * These five ids are the same numbers that trackShareSecretSetting, trackLongPressOpen,
     * trackLongPressShare, trackSharePeople and trackShareFinish pass to gaTracker.e0 as literals.
     */
    private final long shareSecretEventId = 102560000008L;
    private final long longPressOpenEventId = 102560000047L;
    private final long longPressShareEventId = 102560000046L;
    private final long sharePeopleEventId = 102560000045L;
    private final long shareFinishEventId = 102560000007L;

    /**
     * Assigned only inside the two NetworkState branches of the constructor. If neither branch
     * matches it stays null, the observer is never registered, and userExperienceEnabled keeps its
     * default false.
     */
    private Context appContext;
    /**
     * Obtained at the very end of the constructor from f_2.H with id 10257001, after every f_2
     * setup call. Every d0 and e0 call in the track methods goes through this handle.
     */
    private f_2 gaTracker;

    // Follows the "user_experience" system setting; builds tagged "lg" are always enabled.
    private final ContentObserver userExperienceObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        // The selfChange argument is not read, so a direct call and a real notification behave
        // alike. Notifications arrive on the main looper through the Handler given above. The
        // constructor's direct call runs on whichever thread first calls getInstance.
        @Override
        public void onChange(boolean selfChange) {
            // The channel test comes first, so on builds whose channel ends in lg the setting is
            // never read and turning it off changes nothing. Elsewhere only a stored value of 1
            // enables tracking. A missing setting reads as the default 0, and any other value,
            // such as 2, disables it.
            if (BuildInfo.ChannelConfig.channel.endsWith("lg")) {
                userExperienceEnabled = true;
            } else {
                userExperienceEnabled = Settings.System.getInt(appContext.getContentResolver(),
                        "user_experience", 0) == 1;
            }
            Log.i("AthenaDelegator", "user_experience : " + userExperienceEnabled);
            try {
                // The field is assigned before this call, so the guards in the track methods
                // already use the new value even when f_2.B throws and the catch below swallows
                // it.
                f_2.B(userExperienceEnabled);
            } catch (Exception e) {
                // ignored: the tracker keeps its previous state
            }
        }
    };

    /**
     * Runs once, under the class lock in getInstance. appContext must be assigned before the
     * observer is registered and before onChange is called, because onChange reads it through
     * getContentResolver. The f_2 calls and the gaTracker assignment at the end run on every
     * device, including when neither network branch applies.
     */
    private AthenaDelegator(Context context) {

        // Primary path: telemetry, the setting observer, package receivers and sub-jobs. The
        // secondary path below sets up only the observer.
        if (NetworkState.isPrimaryNetwork(context)) {
            TelemetryManager.getInstance().initialize(context, false);
            // TelemetryManager is initialized on the line above before the user id is set. The
            // user id is set only when getOsVersionMajor returns below 7, for example 6. For 7 or
            // 8 no user id is set here.
            if (DeviceInfo.getOsVersionMajor() < 7) {
                TelemetryManager.getInstance().setUserId("/data/ot");
            }
            this.appContext = context;
            // With notifyForDescendants false, the observer watches exactly the user_experience
            // URI. Registering a ContentObserver does not report the current value, hence the
            // direct onChange call that follows.
            appContext.getContentResolver().
                    registerContentObserver(Settings.System.getUriFor("user_experience")
                            , false, userExperienceObserver);

            // Seeds userExperienceEnabled synchronously. Track methods called right after
            // getInstance returns then see the current setting instead of the default false.
            userExperienceObserver.onChange(true);

            // Needs appContext, which is set above. Only this branch listens for package,
            // connectivity, boot and shutdown actions.
            registerPackageReceivers();

            // Sub-job creation and every run2 call happen on BackgroundExecutor, so the
            // constructor, and with it getInstance, does not wait for them.
            BackgroundExecutor.submit(this::startTasks);
        } else if (NetworkState.isSecondaryNetwork(context)) {
            this.appContext = context;
            appContext.getContentResolver().
                    registerContentObserver(Settings.System.getUriFor("user_experience")
                            , false, userExperienceObserver);
            userExperienceObserver.onChange(true);
        }

        // These f_2 configuration calls run whatever branch was taken. They use the constructor's
        // context argument directly, so they still get a context when appContext stayed null. 1025
        // and 1097 are also the ids passed to many d0 calls below.
        f_2.N(context,"channel",1025,false,true);
        f_2.M(context,"channel",1097,false);

        f_2.M(context,"channel",2869,false);

        f_2.a0(false);
        f_2.z();
        // The same id, 10257001, is passed to d0 by trackAppStatistics.
        gaTracker = f_2.H(10257001);
    }

    /**
     * Builds the notify sub-jobs with a null first argument and schedules each one as its own
     * BackgroundExecutor task; an empty list schedules nothing. The loop variable is final, so
     * each lambda captures its own job rather than a shared one.
     */
    private void loadAndRunTasks(Context context) {
        List<SubJob> subs = SubJobFactory.createNotifyJobs(null, context);
        for (final SubJob subJob : subs) {
            BackgroundExecutor.execute(() -> AthenaDelegator.runTask(subJob));
        }
    }

    /**
     * Calls only f_2.B; userExperienceEnabled is untouched. The guards in the track methods keep
     * following the system setting, and the next onChange passes its own value to f_2.B again.
     */
    public static void setUserExperience(boolean canTrack){
        f_2.B(canTrack);
    }

    /**
     * Double-checked locking. The unlocked null test skips the lock once an instance exists. The
     * second test inside the lock stops two racing threads from both constructing. The Context
     * from the first successful call is kept, and contexts passed later are ignored.
     */
    public static AthenaDelegator getInstance(Context context) {
        if (AthenaDelegator.instance == null) {
            synchronized (AthenaDelegator.class) {
                if (AthenaDelegator.instance == null) {
                    AthenaDelegator.instance = new AthenaDelegator(context);
                }
            }
        }
        return AthenaDelegator.instance;
    }

    /**
     * TextUtils.isEmpty treats null and the empty string alike, so either one yields the fallback
     * /data/ot/. Any other value is returned unchanged, with or without a trailing slash.
     */
    public static String resolveDataPath() {
        if (TextUtils.isEmpty(DeviceFeatures.systemTrackDir)) {
            return "/data/ot/";
        } else {
            return DeviceFeatures.systemTrackDir;
        }
    }

    /**
     * Forwards straight to f_2.T and does not consult userExperienceEnabled.
     */
    public static boolean isSwitchOn(int value) {
        return f_2.T(value);
    }

    /**
     * Returns true for every id.
     */
    public static boolean isSupported(long id) {
        return true;
    }

    /**
     * Returns true for any context, null included.
     */
    public static boolean isSupportedForContext(final Context context) {
        return true;
    }

    /**
     * If no instance exists yet, this constructs the singleton with the given context and runs all
     * of the constructor's setup before reading the flag.
     */
    public static boolean isUserExperienceEnabledFor(Context context) {
        return AthenaDelegator.getInstance(context).isUserExperienceEnabled();
    }

    /**
     * Submitted from the constructor and run on BackgroundExecutor. It reads appContext, which is
     * assigned before the submit.
     */
    private void startTasks() {
        loadAndRunTasks(this.appContext);
    }

    /**
     * Static, so the lambdas in loadAndRunTasks capture only their job and not this instance. An
     * exception from run2 is not caught here.
     */
    private static void runTask(SubJob sub) {
        sub.run2();
    }

    /**
     * @param psw to md5
     */
    public static String md5Hex(String psw) {
        MessageDigest digest;
        // Null and empty input both return the empty string without hashing, so the result cannot
        // distinguish an absent value from an empty one.
        if (TextUtils.isEmpty(psw)) {
            return "";
        }
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes without a charset uses the platform default, which is UTF-8 on Android, so
            // non-ASCII input is hashed as its UTF-8 bytes.
            byte[] bs = digest.digest(psw.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : bs) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting. Without
                // it a byte of -1 would print as ffffffff instead of ff.
                String hex = Integer.toHexString(b & 0xFF);
                // toHexString drops leading zeros, so values below 16 give one digit. Padding
                // keeps every byte at two digits: 10 becomes a, then 0a. The whole result is
                // therefore 32 characters.
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }

                hexString.append(hex);
            }
            // Upper-case hex; for example, the input abc gives 900150983CD24FB0D6963F7D28E17F72.
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Forwards to f_2.X without touching userExperienceEnabled.
     */
    public static void setTrackingEnabled(boolean value) {
        f_2.X(value);
    }

    /**
     * Returns before logging or building data when the flag is false. It uses e0 with a
     * twelve-digit id and tags the payload with bp_v 2.13, whereas many of the d0 methods tag it
     * with 2.6.
     */
    public void trackAamExecute(String tpmsVersion, String pkg, int install, int enable, int active, int status, String reason) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator",
                    "trackAamExecute pkgName: " + pkg +
                            " install: " + install +
                            " enable: " + enable +
                            " active: " + active +
                            " status: " + status +
                            " reason: " + reason);
        }

        // os_v is read from DeviceInfo.readOsVersion at call time; the caller does not pass it in.
        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .l("pkg", pkg)
                .d("install", install)
                .d("enable", enable)
                .d("active", active)
                .d("status", status)
                .l("reason", reason)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", "2.13");

        gaTracker.e0("aam_execute", data, 109760000036L);
    }

    /**
     * False until the observer's first onChange. It is written only by the observer and read by
     * every guarded track method and by isUserExperienceEnabled.
     */
    private boolean userExperienceEnabled = false;

    /**
     * The flag is checked before the null test, so with tracking off a null list also just
     * returns. With tracking on, a null list returns without an event, while an empty list is
     * still sent.
     */
    public void trackPreBuiltAppList(List<Bundle> bundles) {
        if (!userExperienceEnabled) return;

        if (bundles == null) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "track pre built app size = " + bundles.size());
        }

        TrackData data= new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .l("display_id", Build.DISPLAY)
                .n("d", bundles);
        gaTracker.e0("pre_app_list", data, 102561000034L);
    }

    /**
     * Shares id 1025 and the same uv and result keys with trackAntiCrackingUpload; only the event
     * name tells the two apart.
     */
    public void trackAntiCrackingGetAuth(int uv, boolean result) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .d("uv", uv)
                .o("result", result);
        gaTracker.d0("anti_cracking_get_auth", data, 1025);
    }

    /**
     * The debug line uses the label trackRemoteConfigUpdate, which other methods also use, so that
     * log line alone does not identify this event. msgId is stored under msg_id.
     */
    public void trackTpmsMsgUpdate(String tpmsVersion, long msgId, String status, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackRemoteConfigUpdate tpmsVersion = "
                    + tpmsVersion + ", status = " + status + ", pushMessageId = " + msgId + ", trackVersion = " + trackVersion);
        }

        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .f("msg_id", msgId)
                .l("status", status)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", trackVersion);

        gaTracker.d0("tpms_tw_pu", data, 10977012);
    }

    public void trackAntiCrackingUpload(int uv, boolean result) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .d("uv", uv)
                .o("result", result);
        gaTracker.d0("anti_cracking_upload", data, 1025);
    }

    /**
     * The sizes go out exactly as passed, in whatever unit the caller measured, next to the hour
     * of the sample.
     */
    public void trackRamUsage(int hour, long totalMemorySize, long availSize) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackRamUsage hour: " + hour + " total: " + totalMemorySize + " avail: " + availSize);

        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .d("hour", hour)
                .f("ram", totalMemorySize)
                .f("remain_ram",availSize);

        gaTracker.d0("rm_ram",data, 10250012);
    }

    /**
     * fromDate and toDate become be and ne, count becomes qg, channel becomes il, version becomes
     * ve, and packages lands under cnt, with the bundle list under d.
     */
    public void trackAppStatistics(String fromDate, String toDate, String count, String channel,
                                   String version, long packages, List<Bundle> bundles) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", count + " beginTime = " + fromDate + " endTime = " + toDate + " appInstallChannel = " + channel + " appVersion = " + version);

        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("be", fromDate)
                .l("ne", toDate)
                .l("qg", count)
                .l("il", channel)
                .l("ve", version)
                .f("cnt", packages)
                .l("os_v", DeviceInfo.readOsVersion())
                .n("d", bundles);
        gaTracker.d0("as", data, 10257001);
    }

    /**
     * osVersion comes from the caller here; most methods read it from DeviceInfo.
     */
    public void trackTpmsRemoteConfigFail(String tpmsVersion, String trackVersion, String osVersion, String reason) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "tp_v:" + tpmsVersion + ",bp_v:" + trackVersion + ",os_v:" + osVersion + ",reason:" + reason);
        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .l("bp_v", trackVersion)
                .l("os_v", osVersion)
                .l("reason", reason);
        gaTracker.d0("tpms_rc_fl", data, 10977017);

    }

    public void trackBootAndShutdown(long lastShutdownTime) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackBootAndShutdown lastShutdownTime=" + lastShutdownTime);

        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion());

        // A lastShutdownTime of 0 or a negative value leaves off_time out entirely. Any positive
        // value is formatted by DeviceInfo.formatDateTime.
        if (lastShutdownTime > 0L) {
            data.l("off_time", DeviceInfo.formatDateTime(lastShutdownTime));
        }

        gaTracker.d0("device_on", data, 10250018);
    }

    /**
     * keys is forwarded as one string; any list formatting is up to the caller.
     */
    public void trackRemoteConfigKeys(String tpmsVersion, int rcVersion, String keys) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackRemoteConfigKeys tpmsVersion = " + tpmsVersion + ", remoteConfigVersion = " + rcVersion + ", keys = " + keys);

        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .d("rc_tsk_v", rcVersion)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("keys", keys);

        gaTracker.d0("tpms_rc_re_keys", data, 1097);

    }

    /**
     * Uses the same tzh_type, tzh_name and tzh_istest keys and id 1025 as trackCmsKolun; only the
     * event name differs.
     */
    public void trackCmsAbnormalMsg(int type, String name, String isTest) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCMSAbnormalMsg tzhType: " + type + ", expStr = " + name + ", isTest = " + isTest);

        TrackData data = new TrackData()
        .d("tzh_type", type)
        .l("tzh_name", name)
        .l("tzh_istest", isTest);

        gaTracker.d0("abnormal_msg", data, 1025);

    }

    /**
     * from is stored as fr and tpSPName as tp_s_pd_name. Id 10977011 is used by this event alone.
     */
    public void trackRemoteConfigResult(String tpmsVersion, int rcVersion, String from, String trackVersion, String tpSPName) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackRemoteConfigUpdate tpmsVersion = "
                    + tpmsVersion + ", remoteConfigVersion = " + rcVersion + ", trackVersion = " + trackVersion + ", source = " + from);

        TrackData dataBuilder = new TrackData()
                .l("tp_v", tpmsVersion)
                .d("rc_tsk_v", rcVersion)
                .l("fr", from)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", trackVersion)
                .l("tp_s_pd_name", tpSPName);

        gaTracker.d0("tpms_rc_re", dataBuilder, 10977011);
    }

    /**
     * type is the only numeric field. The other seven strings, including the notification title
     * and content, go out as passed.
     */
    public void trackCmsBlackList(String pkg, int type, String word, String title, String content, String channelId, String idAndTag, String isTest) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCMSBlackList pkgName: " + pkg + " tzhBlockType: " + type + ", isTest = " + isTest);

        TrackData data = new TrackData()
                .d("tzh_block_type", type)
                .l("tzh_pkg", pkg)
                .l("tzh_sense_word", word)
                .l("tzh_title", title)
                .l("tzh_content", content)
                .l("tzh_channelid", channelId)
                .l("tzh_id_tag", idAndTag)
                .l("tzh_istest", isTest);

        gaTracker.d0("black_list", data, 1025);

    }

    /**
     * infos is read by position, from index 0 for uri through 7 for time. When the flag is true,
     * an array shorter than eight throws ArrayIndexOutOfBoundsException and a null array throws
     * NullPointerException. When the flag is false the guard returns first.
     */
    public void trackOpenModePanelClick(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("uri", infos[0])
                .l("file_type", infos[1])
                .l("pkg", infos[2])
                .l("status", infos[3])
                .l("click", infos[4])
                .l("to_pkg_order", infos[5])
                .l("call_pkg", infos[6])
                .l("time", infos[7]);

        gaTracker.e0("open_mode_panel_cl", data, 102561000039L);

    }

    /**
     * The parameter named data lands under tzh_name, so the payload variable is named trackData to
     * avoid the clash.
     */
    public void trackCmsKolun(int status, String data, String isTest) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackCMSKolun tzhType: " + status + ", isTest = " + isTest);
        }
        TrackData trackData = new TrackData()
                .d("tzh_type", status)
                .l("tzh_name", data)
                .l("tzh_istest", isTest);
        gaTracker.d0("kolun", trackData, 1025);
    }

    /**
     * Pairs with trackOpenModePanel: same file_type key, but pkg_and_index instead of pkg, and its
     * own id, 102561000038L against 102561000037L.
     */
    public void trackApplyListSort(String openType, String data) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.d("AthenaDelegator", "file_type:" + openType + " ,pkgAndIndex:" + data);
        }
        TrackData trackData = new TrackData()
                .l("file_type", openType)
                .l("pkg_and_index", data);
        gaTracker.e0("apply_list_sort", trackData, 102561000038L);

    }

    /**
     * Shares the tzh_ key prefix and id 1025 with the other notice events.
     */
    public void trackCmsNoticeArrive(String pkg, String isTest, String channelId, String idAndTag) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCMSNoticeArrive pkgName: " + pkg + ", isTest = " + isTest
                    + ", channelId = " + channelId + ", idAndTag = " + idAndTag);

        TrackData data = new TrackData()
                .l("tzh_pkg", pkg)
                .l("tzh_istest", isTest)
                .l("tzh_channelid", channelId)
                .l("tzh_id_tag", idAndTag);

        gaTracker.d0("notice_arrive", data, 1025);

    }

    public void trackOpenModePanel(String openType, String data) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.d("AthenaDelegator", "file_type:" + openType + " ,pkg:" + data);
        }
        TrackData trackData = new TrackData()
                .l("file_type", openType)
                .l("pkg", data);
        gaTracker.e0("open_mode_panel", trackData, 102561000037L);

    }

    /**
     * cmsEnable is a String here but is stored under tzh_type, the key that trackCmsAbnormalMsg
     * and trackCmsKolun fill with an int.
     */
    public void trackCmsEnableForJob(String cmsEnable, String isTest) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCheckCmsEnableForJob cmsEnable: " + cmsEnable + ", isTest = " + isTest);
        TrackData data = new TrackData()
                .l("tzh_type", cmsEnable)
                .l("tzh_istest", isTest);

        gaTracker.d0("notice_cms_control", data, 1025);

    }

    /**
     * Three sizes go out as passed; totalSDSize is reported even when it is zero.
     */
    public void trackRomUsage(long totalRomSize, long availRomSize, long totalSDSize) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackRomUsage total: " + totalRomSize + " free: " + availRomSize + " sdSize: " + totalSDSize);

        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .f("rom", totalRomSize)
                .f("remain_rom", availRomSize)
                .f("sd", totalSDSize);

        gaTracker.d0("rm_rom", data,10250011);

    }

    /**
     * Shares the event name share_finish and id 102560000007L with trackShareFinishDetail but
     * sends a different set of keys, so two payload shapes appear under one name. result is stored
     * as to_pkg.
     */
    public void trackShareFinish(String type, String pkg, String result) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("file_type", type)
                .l("pkg", pkg)
                .l("to_pkg", result)
                .l("bp_v", "2.6");
        gaTracker.e0("share_finish", data, 102560000007L);
    }

    /**
     * The caller supplies the whole TrackData; nothing is added here, not even bp_v or os_v.
     */
    public void trackSettingSwitch(TrackData data) {
        if (!userExperienceEnabled) return;

        gaTracker.d0("track_setting_switch", data, 1025);
    }

    public void trackSharePanelShow(String type, String pkg) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("file_type", type)
                .l("pkg", pkg)
                .l("bp_v", "2.6");

        gaTracker.e0("share_panel_show", data, 102560000006L);
    }

    /**
     * Needs at least seven elements, mapped in order from to_pkg to quick_share. trackShareFinish
     * sends the other payload shape under the same name and id.
     */
    public void trackShareFinishDetail(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("to_pkg", infos[0])
                .l("to_pkg_order", infos[1])
                .l("to_pkg_order_all", infos[2])
                .l("execution_partition", infos[3])
                .l("del_original", infos[4])
                .l("share_more", infos[5])
                .l("quick_share", infos[6]);
        gaTracker.e0("share_finish", data, 102560000007L);


    }

    /**
     * algocl goes under cms_algorithm_switch and cmsEnable under cms_switch, with the same id 1025
     * as the other notice_tpms_ events.
     */
    public void trackCmsCloudEnabledChanged(String cmsEnable, String algocl, String isTest) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackCmsCloudEnabledChanged cmsEnable: " + cmsEnable + ", algorithmEnable = " + algocl + ", isTest = " + isTest);
        }
        TrackData data = new TrackData()
                .l("cms_switch", cmsEnable)
                .l("cms_algorithm_switch", algocl)
                .l("tzh_istest", isTest);
        gaTracker.d0("notice_tpms_control", data, 1025);
    }

    /**
     * Reads infos[0] to infos[2]; with the flag on, an array of fewer than three elements throws.
     */
    public void trackLongPressShare(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("to_pkg", infos[0])
                .l("press_to_setting", infos[1])
                .l("press_to_pin_app", infos[2]);
        gaTracker.e0("long_press_share", data, 102560000046L);


    }

    /**
     * All seven configuration values are strings and are passed through without parsing.
     */
    public void trackCmsConfigResponse(String app, String whiteList, String filter, String similar, String max, String interval, String forbid) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCmsRequestSucceed tzh_app: " + app + ", tzh_whitelist = " + whiteList
                    + ", tzh_filter = " + filter + ", tzh_similar = " + similar + ", tzh_max = " + max
                    + ", tzh_interval = " + interval + ", tzh_forbid = " + forbid);
        TrackData data = new TrackData()
                .l("tzh_app", app)
                .l("tzh_whitelist", whiteList)
                .l("tzh_filter", filter)
                .l("tzh_similar", similar)
                .l("tzh_max", max)
                .l("tzh_interval", interval)
                .l("tzh_forbid", forbid);
        gaTracker.d0("notice_tpms_config_res", data, 1025);
    }

    /**
     * Only infos[0] is read. Extra elements are ignored, and an empty array throws once the flag
     * check passes.
     */
    public void trackSharePeople(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("people_cl_pkg", infos[0]);
        gaTracker.e0("share_people", data, 102560000045L);


    }

    /**
     * expStr is stored under tzh_title and reportSource under tzh_channelid.
     */
    public void trackCmsNoticeUnblock(String pkg, String isTest, String expStr, String content, String reportSource, String idAndTag) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "trackCmsRequestSucceed tzhPkg: " + pkg + ", tzhIstest = " + isTest + ", tzhTitle = " + expStr
                    + ", tzhContent = " + content + ", tzhChannelid = " + reportSource + ", idAndTag = " + idAndTag);
        TrackData data = new TrackData()
                .l("tzh_pkg", pkg)
                .l("tzh_istest", isTest)
                .l("tzh_title", expStr)
                .l("tzh_content", content)
                .l("tzh_channelid", reportSource)
                .l("tzh_id_tag", idAndTag);
        gaTracker.d0("notice_tpms_notice_unblock", data, 1025);
    }

    /**
     * Reads the first two elements, loc_status then cap_status.
     */
    public void trackShareSecretSetting(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("loc_status", infos[0])
                .l("cap_status", infos[1]);
        gaTracker.e0("share_secret_settting", data, 102560000008L);


    }

    /**
     * The value of sv is stored under key ve, and the value of ve under key il. qg and te keep
     * their own names, and cg is the only number.
     */
    public void trackDefaultApp(String qg, String te, String sv, String ve, int cg) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackDefaultApp packageName = " + qg
                    + ", time = " + te + ", version = " + sv + ", installerPackageName = " + ve + ", categroy = " + cg);
        }
        TrackData data = new TrackData()
                .l("qg", qg)
                .l("te", te)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", "2.6")
                .l("ve", sv)
                .l("il", ve)
                .d("cg", cg);
        gaTracker.d0("ho_df_app", data, 10257012);

    }

    /**
     * Every value except os_v comes from the ApiEvent, and getCount is recorded as cnt. With the
     * flag on, a null event throws before anything is built.
     */
    public void trackTpmsApiCallbackCount(ApiEvent event) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackTpmsApiCallbackCnt"
                    + " of " + event.getPackageName()
                    + " api = " + event.getApi()
                    + "event = " + event.getEvent()
                    + " times =" + event.getCount());
        }
        TrackData data = new TrackData()
                .l("pkg", event.getPackageName())
                .l("api", event.getApi())
                .l("ev", event.getEvent())
                .l("tp_v", event.getTpmsVersion())
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", event.getTrackVersion())
                .d("cnt", event.getCount());
        gaTracker.d0("tpms_ci_ex_api", data, 10977010);
    }

    /**
     * Stamps the current wall-clock time and defers to trackDeviceActiveWithTime, which holds the
     * flag check.
     */
    public void trackDeviceActive(boolean networkConnected) {
        trackDeviceActiveWithTime(networkConnected, System.currentTimeMillis());
    }

    /**
     * result is the only numeric field and is stored as status; source becomes fr.
     */
    public void trackTpmsApiCalled(String packageName, String tpVersion, String api, String event, int result, String source, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackTpmsApiCalled packageName = " + packageName + ", apiName = " + api
                    + ", event = " + event + ", resultCode = " + result);
        }
        TrackData data = new TrackData()
                .l("pkg", packageName)
                .l("tp_v", tpVersion)
                .l("api", api)
                .l("ev", event)
                .d("status", result)
                .l("fr", source)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", trackVersion);
        gaTracker.d0("tpms_ci_re_api", data, 10977009);


    }

    /**
     * The boolean becomes 1 or 0 under net, and time is formatted by DeviceInfo.formatDateTime
     * under se. For example, true with the current millis gives net 1 and today's formatted time.
     */
    public void trackDeviceActiveWithTime(boolean networkConnected, long time) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "track device active networkConnected " + networkConnected
                    + " time = " + time);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .d("net", networkConnected ? 1 : 0)
                .l("se", DeviceInfo.formatDateTime(time));
        gaTracker.d0("ho_nu_dc_ep", data, 10257009);
    }

    /**
     * osVersion comes from the caller, and the three info strings are sent unchanged.
     */
    public void trackTpmsDump(String tpVersion, String trackVersion, String osVersion, String holaInfo, String ciInfo, String rcInfo) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "track tpms dump info: hola_info = " + holaInfo
                    + "ci_info" + ciInfo + "rc_info" + rcInfo);
        }
        TrackData data = new TrackData()
                .l("tp_v", tpVersion)
                .l("bp_v", trackVersion)
                .l("os_v", osVersion)
                .l("hola_info", holaInfo)
                .l("ci_info", ciInfo)
                .l("rc_info", rcInfo);
        gaTracker.d0("tpms_dump_log", data, 10977016);

    }

    /**
     * tpmsVersion is stored under hola_v, not tp_v. Id 10977004 is shared with
     * trackHolaUserChoose.
     */
    public void trackDialogShow(String commandId, String commandName, int commandVer, String tpmsVersion, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackDialogShow commandId = " + commandId + ", commandDetail = " + commandName
                    + ", commandVer = " + commandVer);
        }
        TrackData data = new TrackData()
                .l("cmd_id", commandId)
                .l("hola_v", tpmsVersion)
                .l("bp_v", trackVersion)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("cmd_n", commandName)
                .d("cmd_v",commandVer);
        gaTracker.d0("hola_cmd_wd_show", data, 10977004);

    }

    /**
     * osId5 is hashed with md5Hex before storing, so null or empty becomes the empty string;
     * tpAppId is stored as passed.
     */
    public void trackDeviceIdAlloc(String tpAppId, String osId5) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_appid", tpAppId)
                .l("tp_s_id5", md5Hex(osId5));
        gaTracker.d0("tpms_dev_id_alloc", data, 1097);

    }

    /**
     * count and date map to qg and te, and the bundle list is passed whole under d.
     */
    public void trackDualStatistics(String count, String date, List<Bundle> bundles) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", count + " date = " + date);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("qg", count)
                .l("te", date)
                .l("os_v", DeviceInfo.readOsVersion())
                .n("d", bundles);
        gaTracker.d0("dual_st", data, 10257015);
    }

    /**
     * Each identifier is hashed separately with md5Hex, so a null or empty one becomes an empty
     * string without affecting the other three.
     */
    public void trackDeviceIdRequest(String imei5, String cp5, String sim5, String oaid) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_im5", md5Hex(imei5))
                .l("tp_s_cp5", md5Hex(cp5))
                .l("tp_s_sn5", md5Hex(sim5))
                .l("tp_s_oi5", md5Hex(oaid));
        gaTracker.d0("tpms_dev_id_req", data, 1097);
    }

    /**
     * Passes 1097L through e0, whereas the other 1097 events go through d0. tp_v comes from
     * BuildInfo.VersionTags.versionPrefix, not from a parameter.
     */
    public void trackFakeNotificationBlock(String pkg, int sty, int tp, String self) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackFakeNotificationBlock pkgName: " + pkg + " displayType: "
                    + sty + " messageType: " + tp + " channelId: " + self);
        }
        TrackData data = new TrackData()
                .l("tp_v", BuildInfo.VersionTags.versionPrefix)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", "2.13")
                .l("pkg", pkg)
                .d("sty", sty)
                .d("tp", tp)
                .l("ch", self);

        gaTracker.e0("tpms_sys_noti_block",data, 1097L);
    }

    /**
     * tpIId485State is stored under tp_i_size.
     */
    public void trackDeviceIdResult(String tpSResult, int tpIId485State, String tpSCode) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_result", tpSResult)
                .d("tp_i_size", tpIId485State)
                .l("tp_s_code", tpSCode);
        gaTracker.d0("tpms_dev_id_result", data, 1097);
    }

    /**
     * audio is a String even though its key carries the os_i_ prefix. foldType goes under
     * os_i_type and the previous duration under os_i_fold_pre_act_du.
     */
    public void trackFoldStatistics(String foldFinAct, String foldPreFinAct, long foldPreDura, String pkg, String activity, String audio, int foldType) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "os_s_fold_act = " + foldFinAct + " os_s_fold_pre_act = "
                    + foldPreFinAct + " os_i_fold_pre_act_du = " + foldPreDura
                    + " os_s_pkg = " + pkg + " os_s_activity = " + activity
                    + "os_i_audio = " + audio + " os_i_type = " + foldType);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_s_fold_act", foldFinAct)
                .l("os_s_fold_pre_act", foldPreFinAct)
                .f("os_i_fold_pre_act_du", foldPreDura)
                .l("os_s_pkg", pkg)
                .l("os_s_activity", activity)
                .l("os_i_audio", audio)
                .d("os_i_type", foldType)
                .l("os_v", DeviceInfo.readOsVersion());
        gaTracker.e0("os_fold_statis", data, 102560000028L);
    }

    /**
     * os_v comes from DeviceInfo.getOsVersionCached here, whereas most methods call readOsVersion.
     */
    public void trackUncaughtException(String tpmsVersion, int ind, String excp, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackUncaughtException tpmsVersion = " + tpmsVersion
                    + ", exceptionId = " + ind + ", exceptionMsg = " + excp
                    + ", trackVersion = " + trackVersion);
        }
        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .d("ind", ind)
                .l("excp", excp)
                .l("bp_v", trackVersion)
                .l("os_v", DeviceInfo.getOsVersionCached());
        gaTracker.d0("tpms_excpt_log", data, 10977015);


    }

    /**
     * The whole list is logged when debug is on and passed under d.
     */
    public void trackFunctionStatus(List<Bundle> bundle) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackFunctionStatus bundle: " + bundle);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .n("d", bundle);
        gaTracker.d0("on_off_status", data,10250017);
    }

    /**
     * Counterpart of trackInstallInfo with the same keys, but event usl and id 10257004 instead of
     * isl and 10257003.
     */
    public void trackUninstall(String qg, String ve, String te) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "track uninstall qg = " + qg + " ve = " + ve + " te = " + te);
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("qg", qg)
                .l("ve", ve)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("te", te);

        gaTracker.d0("usl", data,10257004);

    }

    /**
     * Two DeviceInfo classes are used: app.athena.DeviceInfo, written out in full, supplies iid,
     * while the imported app.device.info.DeviceInfo supplies os_v. Build.getSerial throws
     * SecurityException unless the caller holds the permission it requires, and nothing here
     * catches it.
     */
    public void trackGaidChanged(String cgid, String pgid, String te) {
        if(!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackGaidChanged  preGaid = " + pgid);
        }
        TrackData data = new TrackData()
                .l("iid", app.athena.DeviceInfo.getDeviceId(this.appContext))
                .l("sid", Build.getSerial())
                .l("cgid", cgid)
                .l("pgid", pgid)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", "2.6")
                .l("te", te);

        gaTracker.d0("id_change", data, 10257013);
    }

    /**
     * Because of the guard, a change is recorded only while tracking is already enabled.
     */
    public void trackUserExperienceChanged(String status, String statusFlag) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackUserExperienceChanged status = " + status + ", forceFlag + " + statusFlag);
        }
        TrackData data = new TrackData()
                .l("status", status)
                .l("status_flag", statusFlag);

        gaTracker.d0("tpms_ft_control_status", data, 1025);
    }
    /**
     * Sends a single boolean result under id 1025.
     */
    public void trackAntiCrackingRpmb(boolean result){
        if (!userExperienceEnabled) return ;

        TrackData oos = new TrackData()
                .o("result",result);
        gaTracker.d0("anti_cracking_rpmb", oos, 1025);
    }

    public void trackAntiTheftPasswordStatus(int status) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "status = " + status);
        }
        TrackData data = new TrackData()
                .d("status", status);
        gaTracker.e0("antertheft_password_status", data, 102560000038L);
    }

    /**
     * Same keys as trackHolaExecutedCount apart from cnt; tpmsVersion lands under hola_v.
     */
    public void trackHolaExecuted(String commandId, int status, String reason, String commandDetail, int commandVer, String tpmsVersion, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaExectued commandId = " + commandId + ", status = "
                    + status + ", reason = " + reason + ", commandDetail = " + commandDetail + ", commandVer = " + commandVer);
        }
        TrackData data = new TrackData()
                .l("cmd_id", commandId)
                .d("status", status)
                .l("reason", reason)
                .l("hola_v", tpmsVersion)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", trackVersion)
                .l("cmd_n", commandDetail)
                .d("cmd_v", commandVer);
        gaTracker.d0("hola_cmd_run_bill", data, 10977002);
    }

    /**
     * af becomes af_vo, and output is stored next to type as a third number.
     */
    public void trackVolumeAdjust(int type, int af,int output,String pkg) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackVolumeAdjust pkgName: "
                    + pkg + " device: "
                    + output + " type: "
                    + type + " volume: "
                    + af);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("os_v", DeviceInfo.readOsVersion())
                .d("type", type)
                .d("af_vo", af)
                .d("output",output)
                .l("pkg", pkg);
        gaTracker.d0("vo_adjust", data, 10250015);
    }

    public void trackHolaExecutedCount(String commandId, int status, String reason, String commandName, int commandVer, String holaVersion, String trackVersion, int cnt) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaExectued commandId = " + commandId
                    + ", status = " + status + ", reason = " + reason + ", commandName = "
                    + commandName + ", commandVer = " + commandVer + ", cnt = " + cnt);
        }
        TrackData data = new TrackData()
                .l("cmd_id", commandId)
                .d("status", status)
                .l("reason", reason)
                .l("hola_v", holaVersion)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", trackVersion)
                .l("cmd_n", commandName)
                .d("cmd_v", commandVer)
                .d("cnt", cnt);
        gaTracker.d0("hola_cmd_run_cnt", data, 10977003);

    }

    /**
     * hola_cmd_code is stored under reason as a number, not as text.
     */
    public void trackHolaFinished(String hola_cmd_id, int hola_cmd_version, int hola_cmd_code, String tp_version, String bp_version) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaFinished commandId = " + hola_cmd_id
                    + ", commandVer = " + hola_cmd_version + ", reason = " + hola_cmd_code);
        }
        TrackData data = new TrackData()
                .l("cmd_id", hola_cmd_id)
                .l("hola_v", tp_version)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("bp_v", bp_version)
                .d("reason", hola_cmd_code)
                .d("cmd_v", hola_cmd_version);
        gaTracker.d0("hola_cmd_end", data, 10977005);
    }

    /**
     * sty is derived: a foreground notification gives 1 and any other gives 2. getStyle goes under
     * tp and getImportance under lv.
     */
    public void trackHolaNotificationPostCount(NotificationStateEvent event) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaNotificationPostCnt of " + event);
        }
        TrackData data = new TrackData()
                .l("pkg", event.getPackageName())
                .d("sty", event.isForeground() ? 1 : 2)
                .d("tp", event.getStyle())
                .l("ch", event.getChannel())
                .d("lv", event.getImportance())
                .l("hola_v", event.getHolaVersion())
                .l("bp_v", event.getTrackVersion())
                .d("cnt", event.getCount())
                .d("is_new", event.getIsNew())
                .l("flag", event.getFlag());
        gaTracker.e0("hola_noti_total", data, 109760000026L);

    }

    /**
     * Converts status to text, so 3 becomes "3", and passes an empty string in the slot that
     * trackHolaRequested stores as app_yn.
     */
    public void trackHolaRequestedSimple(String commandId, int status, int commandVersion, String tpmsVersion, String source, String trackVersion, String osVersion) {
        trackHolaRequested(commandId, String.valueOf(status), commandVersion, "", tpmsVersion, source, trackVersion, osVersion);
    }

    /**
     * The flag becomes y or n in the commandDetail position, which trackHolaRequested stores under
     * app_yn.
     */
    public void trackHolaRequestedWithFlag(String commandId, int status, int commandVersion, boolean flag, String tpmsVersion, String source, String trackVersion, String osVersion) {
        trackHolaRequested(commandId, String.valueOf(status), commandVersion, flag ? "y" : "n", tpmsVersion, source, trackVersion, osVersion);
    }

    /**
     * Has no userExperienceEnabled check. It only logs and records a CommandEvent through the
     * StatsManager obtained for appContext; nothing reaches gaTracker here.
     */
    public void countHolaExecuted(String commandId, int status, String reason, String commandDetail, int commandVer, String tpmsVersion, String trackVersion) {
        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "countHolaExectued commandId = " + commandId
                    + ", status = " +status
                    + ", reason = " + reason
                    + ", commandDetail = " + commandDetail
                    + ", commandVer = " + commandVer);
        }

        CommandEvent event = new CommandEvent(commandId, status, reason, commandDetail, commandVer, tpmsVersion, trackVersion);
        StatsManager.getInstance(this.appContext).record(event);
    }

    /**
     * Carries more than the other hola events. It adds mcc, Build.DISPLAY as sv, a device id as
     * uid and Build.PRODUCT, plus login and switch states from app.athena.DeviceInfo, all read at
     * call time through appContext. commandDetail lands under app_yn and osVersion under plat_v.
     */
    public void trackHolaRequested(String hola_cmd_id, String status, int commandVersion, String commandDetail, String tpmsVersion, String source, String trackVersion, String osVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaRequested commandId = " + hola_cmd_id
                    + ", status = " + status + ", commandVer = " + commandVersion + ", source = " + source);
        }
        TrackData data = new TrackData()
                .l("cmd_id", hola_cmd_id)
                .l("os_sv", DeviceInfo.getOsVersionCached())
                .l("mcc", DeviceInfo.getMccOrCountryCode(this.appContext))
                .l("sv", Build.DISPLAY)
                .l("uid", app.athena.DeviceInfo.getDeviceId(this.appContext))
                .l("status", status)
                .l("hola_v", tpmsVersion)
                .l("fr", source)
                .l("bp_v", trackVersion)
                .d("cmd_v",commandVersion)
                .l("app_yn",commandDetail)
                .l("plat_v", osVersion)
                .l("tp_s_pd_name", Build.PRODUCT)
                .d("tp_i_id_state",app.athena.DeviceInfo.getLoginState(this.appContext))
                .d("tp_find_state",app.athena.DeviceInfo.getSwitchState(this.appContext));

        gaTracker.d0("hola_cmd_lssued_status", data, 10977001);

    }

    /**
     * Id 10977004 is shared with trackDialogShow; the event name hola_cmd_user_select separates
     * them.
     */
    public void trackHolaUserChoose(String commandId, int status, String commandDetail, int commandVer, String tpmsVersion, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackHolaUserChoose commandId = " + commandId + ", status = "
                    + status + ", commandVer = " + commandVer);
        }
        TrackData data = new TrackData()
                .l("cmd_id", commandId)
                .d("status", status)
                .l("hola_v", tpmsVersion)
                .l("bp_v", trackVersion)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("cmd_n", commandDetail)
                .d("cmd_v", commandVer);
        gaTracker.d0("hola_cmd_user_select", data, 10977004);

    }

    /**
     * Install counterpart of trackUninstall with the same key layout.
     */
    public void trackInstallInfo(String qg, String ve, String te) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug)
            Log.i("AthenaDelegator", "track install info qg = " + qg + " ve = " + ve + " te = " + te);
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("qg", qg)
                .l("ve", ve)
                .l("os_v", DeviceInfo.readOsVersion())
                .l("te", te);

        gaTracker.d0("isl", data,10257003);

    }

    /**
     * The three lock-notification methods share bp_v 2.13 and ids in the 2869600000 range, with
     * suffixes 40, 39 and 41.
     */
    public void trackLockNotifyDisplayStatus(String type, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackLockNotifyDisplayStatus type = " + type);
        }
        TrackData data = new TrackData()
                .l("dis_type", type)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");
        gaTracker.e0("lo_noti_dis_status_w_new", data, 286960000040L);

    }

    public void trackLockNotifyOpenList(String openList, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackLockNotifyOpenList openList = " + openList);
        }
        TrackData data = new TrackData()
                .l("unlock_list_info", openList)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");
        gaTracker.e0("lo_noti_on_list_w_new", data, 286960000039L);

    }

    public void trackLockNotifyPrivateStatus(String statue, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackLockNotifyPrivateStatus type = " + statue);
        }
        TrackData data = new TrackData()
                .l("pri_type", statue)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");
        gaTracker.e0("lo_noti_pri_status_w_new", data, 286960000041L);


    }

    /**
     * blockList is stored under pkg. remote_list uses suffix 27, while the weekly off list and the
     * open list use 43 and 42.
     */
    public void trackGarraVexBlockList(String blockList, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackGarraVexBlockList blockList = " + blockList);
        }
        TrackData data = new TrackData()
                .l("pkg", blockList)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");

        gaTracker.e0("remote_list", data, 286960000027L);
    }

    /**
     * A plain read of the field; it constructs nothing. isUserExperienceEnabledFor is the static
     * route that also creates the instance.
     */
    public boolean isUserExperienceEnabled() {
        return userExperienceEnabled;
    }


    public void trackGarraVexBlockListWeekly(String disList, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackGarraVexBlockListWeekly blockPkg = " + disList);
        }
        TrackData data = new TrackData()
                .l("pkg", disList)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");

        gaTracker.e0("cur_off_list_w_new", data, 286960000043L);

    }

    public void trackGarraVexOpenList(String openList, String tpVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackGarraVexOpenList openPkg = " + openList);
        }
        TrackData data = new TrackData()
                .l("pkg", openList)
                .l("tp_v", tpVersion)
                .l("bp_v", "2.13");

        gaTracker.e0("cur_on_list_w_new", data, 286960000042L);

    }

    /**
     * sd5 is hashed before sending, so null or empty gives an empty tp_s_id5.
     */
    public void trackMqttRequest(String sd5) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_id5", md5Hex(sd5));
        gaTracker.d0("tpms_mqtt_req", data, 1097);

    }

    /**
     * Hashes sd5 the same way as trackMqttRequest, so the same input yields the same tp_s_id5 in
     * both events.
     */
    public void trackMqttResult(String sd5, String tp_s_result, String reason) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_id5", md5Hex(sd5))
                .l("tp_s_result", tp_s_result)
                .l("tp_s_reason", reason);
        gaTracker.d0("tpms_mqtt_result", data, 1097);

    }

    /**
     * Receive and throw events share keys and id 1097; only the event name differs.
     */
    public void trackMqttReceive(String tp_s_msg_id, String tp_s_topic, String type) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_msg_id", tp_s_msg_id)
                .l("tp_s_topic", tp_s_topic)
                .l("tp_s_type", type);
        gaTracker.d0("tpms_mqtt_receive", data, 1097);

    }

    public void trackMqttThrow(String msgId, String topic, String type) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("tp_s_msg_id", msgId)
                .l("tp_s_topic", topic)
                .l("tp_s_type", type);
        gaTracker.d0("tpms_mqtt_throw", data, 1097);

    }

    /**
     * Builds a Bundle and passes it to EventBuilder instead of gaTracker, with the same c(bundle,
     * null) then b() chain as the other EventBuilder calls here.
     */
    public void trackSeltalioUpdateDownload(String status, String md5, String reason, String osVersion, String netType, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "seltalioUpdateDownload status = " + status + ", md5 = " + md5 + ", reason = " + reason + ", net = " + netType);
        }
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("md5", md5);
        bundle.putString("reason", reason);
        bundle.putString("os_v", osVersion);
        bundle.putString("n_type", netType);
        bundle.putString("bp_v", trackVersion);

        new EventBuilder("seltalio_au_dl",1097)
                .c(bundle,null)
                .b();
    }

    public void trackNotiCenterRuleUpdate(String version, boolean status) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackNotiCenterRuleUpdate url = " + version + ", status = " + status);
        }
        TrackData data = new TrackData()
                .l("version", version);
        gaTracker.e0("os_noti_center_update", data, 109760000033L);

    }

    /**
     * Same flow as trackSeltalioUpdateDownload with an extra url entry and the event name
     * seltalio_au_req.
     */
    public void trackSeltalioUpdateRequest(String status, String url, String md5, String reason, String osVersion, String netType, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "seltalioUpdateRequest status = " + status + ", url = " +
                    url + ", md5 = " + md5 + ", reason = " + reason + ", net = " + netType);
        }
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("url", url);
        bundle.putString("md5", md5);
        bundle.putString("reason", reason);
        bundle.putString("os_v", osVersion);
        bundle.putString("n_type", netType);
        bundle.putString("bp_v", trackVersion);

        new EventBuilder("seltalio_au_req",1097)
                .c(bundle,null)
                .b();
    }

    /**
     * Every value is supplied by the caller, including os_v.
     */
    public void trackNotifySwitchState(String tpmsVersion, String trackVersion, String osVersion, String pkg, String switchState) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackNotifySwichState pkg = " + pkg + ", notifySwitch = " + switchState);
        }
        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .l("bp_v", trackVersion)
                .l("os_v", osVersion)
                .l("pkg", pkg)
                .l("p_sw", switchState);

        gaTracker.d0("tpms_nt_sw", data,10977019);

    }

    /**
     * Logs through Log.e rather than Log.i when debug is on; all sent values come from the event.
     */
    public void trackHolaActivityOnKeyguardCnt(KeyguardOnScreenEvent event) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.e("AthenaDelegator", "trackHolaActivityOnKeyguardCnt event = " + event);
        }
        TrackData data = new TrackData()
                .l("tp_v", event.getHolaVersion())
                .l("bp_v", event.getTrackVersion())
                .l("os_v", event.getOsVersion())
                .l("pkg", event.getPackageName())
                .l("act",  event.getActivityName())
                .d("cnt", event.getCount());
        gaTracker.d0("tpms_lock_act", data,10977018);
    }

    /**
     * Gated by neither userExperienceEnabled nor Obdaza.debug, so it always logs under the tag
     * "tag" and always builds the event. msgType and pushTime are boxed and get unboxed by putInt
     * and putLong, so a null for either throws NullPointerException.
     */
    public void trackPushDataUpload(String msgId, Integer msgType, String msgDesc, Long pushTime,
                                    String title, int noti_ex_type, String image_url_no_limit,
                                    String text_content_no_limit,
                                    int dl_ex_type, String content_nolimit) {
        Log.i("tag", "pushDataUpload "
                + " msgId= " + msgId
                + ", "
                + " msgType = " + msgType + ", msgDesc = " + msgDesc + ", pushTime = " + pushTime);
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putInt("msg_type", msgType);
        bundle.putString("msg_desc", msgDesc);
        bundle.putLong("push_time", pushTime);
        bundle.putString("title", title);
        bundle.putInt("noti_ex_type", noti_ex_type);
        bundle.putString("noti_img_ex", image_url_no_limit);
        bundle.putString("noti_txt_ex", text_content_no_limit);
        bundle.putInt("noti_open_type", dl_ex_type);
        bundle.putString("noti_open_content", content_nolimit);

        new EventBuilder("push_data_upload",109760000037L)
                .c(bundle,null)
                .b();
    }

    /**
     * be_ts, dur and ed_ts go into TrackData as Long values. The two formatted times are used only
     * in the debug line.
     */
    public void trackOfferOpenInfo(String pkg, Long be_ts, Long ed_ts, Long dur, String pkg_vn, String chennel, String netRecord) {
        if (!userExperienceEnabled) return;

        String time1 = DeviceInfo.formatDateTime(be_ts);
        String time2 = DeviceInfo.formatDateTime(ed_ts);

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackOfferOpenInfo " +
                    "pkg: " + pkg +
                    " pkg_vn: " + pkg_vn +
                    " channel: " + chennel +
                    " be_ts: " + be_ts +
                    " dur:" + dur +
                    " ed_ts: " + ed_ts +
                    " begin: " + time1 +
                    " end: " + time2 +
                    "+network_records: " + netRecord);
        }
        TrackData data = new TrackData()
                .l("pkg", pkg)
                .l("pkg_vn", pkg_vn)
                .l("channel", chennel)
                .j("be_ts", be_ts)
                .j("dur", dur)
                .j("ed_ts", ed_ts)
                .l("network_records",netRecord);
        gaTracker.d0("os_pkg_open_info",data, 1025);
    }

    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile AthenaDelegator instance;

    /**
     * One TrackEventReceiver serves both filters. Package actions need their own filter with the
     * package data scheme because their intents carry a package URI. A filter with a scheme would
     * not match the connectivity, boot and shutdown intents, which carry no data, so those go in a
     * second filter. Registration uses appContext, which must already be set.
     */
    public void registerPackageReceivers() {
        IntentFilter appInstallFilter = new IntentFilter();
        appInstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appInstallFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        appInstallFilter.addDataScheme("package");

        IntentFilter othersFilter = new IntentFilter();
        othersFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        othersFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        othersFilter.addAction(Intent.ACTION_SHUTDOWN);

        TrackEventReceiver receiver = new TrackEventReceiver(this.appContext);
        LocalBroadcastManager.getInstance(this.appContext).
                registerReceiver(receiver, appInstallFilter);
        LocalBroadcastManager.getInstance(this.appContext).
                registerReceiver(receiver, othersFilter);
    }

    /**
     * The md5 string goes under a key with the tp_i_ prefix, while the sums and the x and y values
     * are numeric.
     */
    public void trackPsOfferRequest(int tpIPsOfferAddSum, String tpSPsOfferaddMd5, int tpIPsOfferDelSum, int tpIPsOfferX,
                                    int tpIPsOfferY, String tpSPsOfferVersion) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .d("tp_i_ps_offer_add_sum", tpIPsOfferAddSum)
                .l("tp_i_ps_offer_add_md5", tpSPsOfferaddMd5)
                .d("tp_i_ps_offer_del_sum", tpIPsOfferDelSum)
                .d("tp_i_ps_offer_x", tpIPsOfferX)
                .d("tp_i_ps_offer_y", tpIPsOfferY)
                .l("tp_s_ps_offer_v", tpSPsOfferVersion);
        gaTracker.d0("tpms_ps_offer_req", data, 1097);
    }

    /**
     * Forwards the list to f_2.Y without checking the flag.
     */
    public void setFeatureList(ArrayList<Integer> list) {
        f_2.Y(list);

    }

    /**
     * Only infos[0] is read, under to_pkg.
     */
    public void trackLongPressOpen(String[] infos) {
        if (!userExperienceEnabled) return;

        TrackData data = new TrackData()
                .l("to_pkg", infos[0]);
        gaTracker.e0("long_press_open", data, 102560000047L);

    }

    /**
     * Download, install and request updates share id 10977013 and are told apart by event name;
     * all version strings come from the caller.
     */
    public void trackTpmsUpdateDownload(String tp_v, String status, String md5, String reason, String os_v, String n_type, String bp_v) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackRemoteConfigUpdate tpmsUpdateDownload status = "
                    + status + ", md5 = " + md5 + ", reason = " + reason + ", net = " + n_type);
        }
        TrackData data = new TrackData()
                .l("tp_v", tp_v)
                .l("status", status)
                .l("md5", md5)
                .l("reason", reason)
                .l("os_v", os_v)
                .l("n_type", n_type)
                .l("bp_v", bp_v);
        gaTracker.d0("tpms_au_dl", data, 10977013);

    }

    /**
     * te takes time, and bild takes Build.DISPLAY at call time.
     */
    public void trackOsVersion(String time, String bild, String or, String ar) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "track os version time = " + time
                    + " osVersion = " + or + " androidVersion = " + ar);
        }
        TrackData data = new TrackData()
                .l("bp_v", "2.6")
                .l("te", time)
                .l("bild", Build.DISPLAY)
                .l("or", or)
                .l("ar", ar);

        gaTracker.d0("on",data,10250002);


    }

    public void trackTpmsUpdateInstall(String tp_v, String status, String md5, String reason, String os_v, String bp_v) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackRemoteConfigUpdate tpmsUpdateInstall status = "
                    + status + ", md5 = " + md5 + ", reason = " + reason);
        }
        TrackData data = new TrackData()
                .l("tp_v", tp_v)
                .l("status", status)
                .l("md5", md5)
                .l("reason", reason)
                .l("os_v", os_v)
                .l("bp_v", bp_v);
        gaTracker.d0("tpms_au_in", data, 10977013);

    }

    /**
     * Maps the TrackEvent onto the paytrigger_status keys field by field. The event's member names
     * do not match the keys, so this chain alone defines which value feeds which key, and the
     * debug labels differ from both. is_uninstall_user0 reads the isEnabled field, while
     * is_pt_support calls isEnabled(), a separate member.
     */
    public void trackPayTriggerStatus(TrackEvent event) {
        if(!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackPayTriggerStatus" +
                    " cpuid=" + event.appId
                    + " deviceStatus=" + event.appName
                    + " lockStatus=" + event.versionCode
                    + " ptVersion=" + event.versionName
                    + " lastRunningTime=" + event.installer
                    + " appEnable=" + event.isSystem
                    + " isDeviceOnwer=" + event.isUpdated
                    + " isUninstallUser0=" + event.isEnabled
                    + " isPtHide=" + event.isForeground
                    + " isPtSuspend=" + event.isDebuggable
                    + " isRoot=" + event.isWhitelisted
                    + " isOemUnlock=" + event.isDefault
                    + " isFrpMode=" + event.isNotify
                    + " apppdateVer=" + event.iconUrl
                    + " appupdateStatus=" + event.priority
                    + " userCount=" + event.rank
                    + " isPtMba=" + event.isLocked
                    + " isPtPrivApp=" + event.isCharging
                    + " isPtSystemApp=" + event.isPinned
                    + " isOemUnlockAuth=" + event.isVisible
                    + " doAppName=" + event.region
                    + ", oemunlock_feature_track = " + event.density
                    + ", otp_ver=" + event.getPackageName()
                    + ", sec_img_ver=" + event.getLabel()
                    + ", anti_rollback_status=" + event.getSource()
                    + ", avb_img_ver=" + event.getTitle()
                    + ", sec_da_ver=" + event.getCategory()
                    + ", vbmeta_digest=" + event.getMessage()
                    + ", is_pt_support=" + event.isEnabled()
                    + ", is_disabled_by_self=" + event.isSilent()
                    + ", is_safe_mode=" + event.isBlocked()
                    + ", is_repair_mode=" + event.isHidden()
                    + ", has_dual_user=" + event.isPopup()
                    + ", setup_complete=" + event.isOpened()
                    + ", adb_enabled=" + event.isNotified()
                    + ", build_type=" + event.getExtra());
        }
        TrackData data = new TrackData()
                .l("cpuid", event.appId)
                .l("device_status", event.appName)
                .d("lock_status", event.versionCode)
                .l("pt_ver", event.versionName)
                .l("last_runnning_time", event.installer)
                .o("is_app_enable", event.isSystem)
                .l("bp_v", "2.6")
                .o("is_device_owner", event.isUpdated)
                .o("is_uninstall_user0", event.isEnabled)
                .o("is_pt_hide", event.isForeground)
                .o("is_pt_suspend", event.isDebuggable)
                .o("is_root", event.isWhitelisted)
                .o("is_oem_unlock", event.isDefault)
                .o("is_frp_mode", event.isNotify)
                .l("appupdate_ver", event.iconUrl)
                .d("appupdate_status", event.priority)
                .d("user_count", event.rank)
                .o("is_pt_mba", event.isLocked)
                .o("is_pt_priv_app", event.isCharging)
                .o("is_pt_system_app", event.isPinned)
                .o("is_oem_unlock_auth", event.isVisible)
                .l("do_app_name", event.region)
                .d("version_code",event.limit)
                .l("device_tag",event.country)
                .l("pt_fw_ver", event.language)
                .o("is_auto_repair_supported",event.isTop)
                .f("auto_repair_status", event.timestamp)
                .l("brom_status", event.key)
                .d("security_protect_features",event.count)
                .o("is_pt_active_admin",event.isRead)
                .o("is_device_provisioned",event.isSeen)
                .d("elapsed_realtime",event.level)
                .l("profile_owner",event.brand)
                .l("pt_installer",event.model)
                .d("risk_app",event.width)
                .d("risk_app_version", event.height)
                .d("oemunlock_feature_track", event.density)
                .l("otp_ver", event.getPackageName())
                .l("sec_img_ver", event.getLabel())
                .l("anti_rollback_status", event.getSource())
                .l("avb_img_ver", event.getTitle())
                .l("sec_da_ver", event.getCategory())
                .l("vbmeta_digest", event.getMessage())
                .o("is_pt_support", event.isEnabled())
                .o("is_disabled_by_self", event.isSilent())
                .o("is_safe_mode", event.isBlocked())
                .o("is_repair_mode", event.isHidden())
                .o("has_dual_user", event.isPopup())
                .o("setup_complete", event.isOpened())
                .o("adb_enabled", event.isNotified())
                .l("build_type", event.getExtra())
                .h("track_info", event.getParams())
                .l("core_pkg_status",event.getCorePkgStatus());

        gaTracker.e0("paytrigger_status", data, 102560000009L);
    }

    /**
     * url and md5 are logged and sent as passed, next to the network type under n_type.
     */
    public void trackTpmsUpdateRequest(String tpmsVersion, String status, String url, String md5, String reason, String osVersion, String netType, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackRemoteConfigUpdate tpmsUpdateRequest status = " + status + ", url = " + url + ", md5 = " + md5 + ", reason = " + reason + ", net = " + netType);
        }
        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .l("status", status)
                .l("url", url)
                .l("md5", md5)
                .l("reason", reason)
                .l("os_v", osVersion)
                .l("n_type", netType)
                .l("bp_v", trackVersion);
        gaTracker.d0("tpms_au_req", data, 10977013);

    }

    /**
     * ft is stored as given, with status as its number. os_v uses the cached OS version, as
     * trackUncaughtException does.
     */
    public void trackPolymericConfig(String tpmsVersion, String ft, int status, String trackVersion) {
        if (!userExperienceEnabled) return;

        if (Obdaza.debug) {
            Log.i("AthenaDelegator", "trackPolymericConfig tpmsVersion = " + tpmsVersion
                    + ", feature = " + ft + ", status = " + status + ", trackVersion = " + trackVersion);
        }

        TrackData data = new TrackData()
                .l("tp_v", tpmsVersion)
                .l("ft", ft)
                .d("status", status)
                .l("bp_v", trackVersion)
                .l("os_v", DeviceInfo.getOsVersionCached());

        gaTracker.d0("tpms_po_con", data, 10977014);

    }

    static {
        // Runs at class initialization, before any static method such as getInstance executes; the
        // private constructor itself does not read dataPath.
        dataPath = resolveDataPath();
    }
}
