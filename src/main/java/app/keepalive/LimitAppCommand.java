/*
 * Applies a set of restrictions, described by the command's details, to one target package and
 * follows each one until it is done. The restrictions are: force-stopping the package, disabling
 * or re-enabling it, setting or clearing its background metered-data policy, writing an app-ops
 * mode, lockscreen filtering, and offering an uninstall. The constructor turns commandDetails into
 * optional subcommand objects. onEnabledChanged runs the one-shot actions. onUidChanged, driven by
 * AppService callbacks, schedules force-stops and shows confirmation dialogs whose callbacks apply
 * the action. Progress lives in done flags and show counts, which onSaving and onStateRestored
 * copy to and from a Bundle under matching keys. finishIfAllDone clears every subcommand, sets
 * state 0 and drops the AppService callback once each tracked subcommand is done.
 */
package app.keepalive;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkPolicyManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.hola.R;

import app.guard.AppService;
import app.guard.CommandManager;
import app.guard.HolaCommand;
import app.guard.LockscreenFilter;
import app.guard.SystemUtils;
import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import jobs.BuildInfo;
import jobs.Obdaza;
import app.dialog.TipActionCallback;
import control.CommandListener;

import java.io.PrintWriter;
import java.util.Map;

import org.json.JSONObject;

public class LimitAppCommand extends HolaCommand implements CommandListener {
    /**
     * Each subcommand field stays null unless initSubcommands found a matching entry, and every
     * handler checks for null before use. A null field therefore means either that the step was
     * never requested or that clearSubcommands has already run.
     */
    ForceStopSubcommand forceStopSubcommand;
    ForceStopAfterTipSubcommand forceStopAfterTipSubcommand;
    FreezeSubcommand freezeSubcommand;
    FreezeAfterTipSubcommand freezeAfterTipSubcommand;
    OutFreezeSubcommand outFreezeSubcommand;

    UninstallAfterTipSubcommand uninstallAfterTipSubcommand;

    LimitUsageSubcommand limitUsageSubcommand;
    LimitUsageAfterTipSubcommand limitUsageAfterTipSubcommand;
    CloseLimitUsageSubcommand closeLimitUsageSubcommand;

    LimitOnAppTopSubcommand limitOnAppTopSubcommand;
    /**
     * Package name cached once in the constructor. Every PackageManager, network-policy and
     * app-ops call in this class targets this value.
     */
    private String packageName2;

    /**
     * Public field, unlike most of the others. It is not checked by finishIfAllDone, so it never
     * holds the command open, but clearSubcommands still nulls it.
     */
    public LimitOnLockscreenSubcommand limitOnLockscreenSubcommand;

    public LimitAppCommand(CommandManager commandManager, JSONObject commandDetail) {
        super(commandManager, commandDetail);
        // The name must be cached before initSubcommands runs, because the installed check there
        // reads it.
        packageName2 = getPackageName();
        // Subcommands must exist before the base class restores state: onStateRestored only fills
        // fields that are already non-null.
        initSubcommands();
    }

    /**
     * Reports true only for the explicit DISABLED state. A package left at the DEFAULT or ENABLED
     * setting counts as not disabled.
     */
    private boolean isAppDisabled() {
        return context.getPackageManager().getApplicationEnabledSetting(packageName2)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Disables the whole package. The last argument, 0, passes no flags to
     * setApplicationEnabledSetting.
     */
    private void freezeApp() {
        context.getPackageManager().setApplicationEnabledSetting(packageName2,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    /**
     * Returns the package to its manifest default rather than forcing ENABLED. That is also the
     * state isAppDisabled treats as not disabled.
     */
    private void unfreezeApp() {
        context.getPackageManager().setApplicationEnabledSetting(packageName2,
                                                                 PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
    }

    /**
     * @noinspection WrongConstant
     */
    @SuppressLint("WrongConstant")
    private boolean isDataUsageLimited() {
        // The policy is looked up by uid, so the package name is first resolved to its uid.
        try {
            PackageManager pm = context.getPackageManager();
            int uid = pm.getPackageUid(packageName2, 0);
            NetworkPolicyManager nwPolicyManager = (NetworkPolicyManager) context.getSystemService(Context.NETWORK_POLICY_SERVICE);
            // This is an exact equality test. If the uid carries this policy bit combined with any
            // other bit, the method reports false.
            return nwPolicyManager.getUidPolicy(uid) == NetworkPolicyManager.POLICY_REJECT_METERED_BACKGROUND;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and falls through to false. The limit step then tries
            // limitDataUsage, whose own lookup fails in the same way.
            Log.e("TPMS", "alreadLimitDataUsage: ", e);
        }
        return false;
    }

    /**
     * @noinspection WrongConstant
     */
    @SuppressLint("WrongConstant")
    private void limitDataUsage() {
        try {
            PackageManager pm = context.getPackageManager();
            int uid = pm.getPackageUid(packageName2, 0);
            NetworkPolicyManager nwPolicyManager = (NetworkPolicyManager) context.getSystemService(Context.NETWORK_POLICY_SERVICE);
            // Replaces the uid's whole policy value with the single reject-background-metered
            // value; it does not add a bit to the existing value.
            nwPolicyManager.setUidPolicy(uid, NetworkPolicyManager.POLICY_REJECT_METERED_BACKGROUND);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "limitDataUsage: ", e);
        }
    }

    /**
     * @noinspection WrongConstant
     */
    @SuppressLint("WrongConstant")
    private void closeDataUsageLimit() {
        try {
            PackageManager pm = context.getPackageManager();
            int uid = pm.getPackageUid(packageName2, 0);
            NetworkPolicyManager nwPolicyManager = (NetworkPolicyManager) context.getSystemService(Context.NETWORK_POLICY_SERVICE);
            // Writes the fixed policy value 4 in place of whatever the uid currently has. Callers
            // only reach this after isDataUsageLimited returned true.
            nwPolicyManager.setUidPolicy(uid, 4);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "closeLimitDataUsage: ", e);
        }
    }

    /**
     * A single stored instance, so that removeCallbacks in onUidChanged can cancel exactly the run
     * that postDelayed scheduled.
     */
    private Runnable checkRunnable = () -> forceStopApp();

    /**
     * @noinspection WrongConstant
     */
    private void limitOnAppTop() {
        Log.d("TPMS", "limitOnAppTop() mPackageName ===== " + packageName2);

        // Writes a fixed numeric op and mode for the package's uid through AppOpsManager.setMode.
        // The result is then reported through trackHolaExecuted.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            appOpsManager.setMode(24, context.getPackageManager().getPackageUid(packageName2, 0), packageName2, 2);
            // Success is reported with an empty third argument. The catch below reports "0"
            // instead.
            AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                    1, "", "app_no_display_on_top", getCommandVersion(),
                    BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            // Any exception lands here, including a missing package and a rejected setMode call.
            // In each case the failure is recorded with "0".
            AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                    1, "0", "app_no_display_on_top", getCommandVersion(),
                    BuildInfo.ChannelConfig.channel, "2.13");
            Log.e("TPMS", "limitOnAppTop e: ", e);
        }
    }

    /**
     * Two paths. If a restored subcommand was already executed with limit set, its stored
     * component name is re-added to the filter's forbidden set and the filter is restored.
     * Otherwise the package goes to LockscreenFilter.setLimitOnLockscreenPkg with this command as
     * the listener, and the force flag is passed through.
     */
    private void limitOnLockscreen(boolean force) {
        Log.d("TPMS", "limitOnLocksreen: object = " + limitOnLockscreenSubcommand);
        LockscreenFilter filter =
                LockscreenFilter.getInstance();
        if (limitOnLockscreenSubcommand != null && limitOnLockscreenSubcommand.firstExecuted
                && limitOnLockscreenSubcommand.limit) {
            // componentName is only filled by onStateRestored in this class. On a first run the
            // else branch is taken instead.
            filter.forbiddenPkgs.add(limitOnLockscreenSubcommand.componentName);
            filter.restoreFilter();
        } else {
            LockscreenFilter.getInstance().setLimitOnLockscreenPkg(packageName2, force, this);
        }
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        // The call below is used only for its NameNotFoundException. The returned info is ignored,
        // and reaching the next line means the package is installed.
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        Log.d("TPMS", "LimitAppCommand checkAppInstalled: pkg = "
                + packageName2 + ", install = " + installed);
        return installed;
    }

    private void initSubcommands() {
        // Locks on this instance, like the other handlers, so that onUpdated's clear-then-reinit
        // cannot interleave with UID or dialog callbacks.
        synchronized (this) {
            // When the target is not installed, no subcommand is created. Every later handler then
            // sees only nulls, and finishIfAllDone passes all of its checks.
            if (!isAppInstalled(packageName2))
                return ;
            Map<String, Object> detail;
            for (Object m : commandDetails) {
                // Each entry is cast to a map. It needs a "name"; "value" and "max_showtips_time"
                // are optional ints.
                detail = (Map<String, Object>) m;
                if (!detail.containsKey("name")) {
                    // An entry without "name" ends parsing outright: any entries after it are not
                    // read.
                    return ;
                }
                String name = (String) detail.get("name");
                // The default -1 makes enabled false wherever value is missing. A missing
                // max_showtips_time also stays -1, so a show count starting at 0 never satisfies
                // showTipTimes < maxTipTimes, and that tip is never shown.
                int value = -1;
                int maxShowTipTimes = -1;
                if (detail.containsKey("value"))
                    value = (int) detail.get("value");
                if (detail.containsKey("max_showtips_time")) {
                    maxShowTipTimes = (int) detail.get("max_showtips_time");
                }
                // Names outside these cases are ignored. A repeated name replaces the subcommand
                // built from the earlier entry.
                switch (name) {
                    case "app_forcestop":
                        forceStopSubcommand = new ForceStopSubcommand();
                        forceStopSubcommand.enabled = (value == 1);
                        break;
                    case "app_forcestop_show_tip":
                        forceStopAfterTipSubcommand = new ForceStopAfterTipSubcommand();
                        // done starts false for every subcommand created here, since new objects
                        // default to false. This assignment only states it.
                        forceStopAfterTipSubcommand.done = false;
                        forceStopAfterTipSubcommand.enabled = (value == 1);
                        // Example: max_showtips_time 2 allows shows at counts 0 and 1. After the
                        // second show the count is 2, and 2 < 2 fails, so no further tip is shown.
                        forceStopAfterTipSubcommand.maxTipTimes = maxShowTipTimes;
                        break;
                    case "component_move_to_freezer":
                        freezeSubcommand = new FreezeSubcommand();
                        freezeSubcommand.enabled = (value == 1);
                        break;
                    case "component_move_to_freezer_show_tip":
                        freezeAfterTipSubcommand = new FreezeAfterTipSubcommand();
                        freezeAfterTipSubcommand.enabled = (value == 1);
                        freezeAfterTipSubcommand.maxTipTimes = maxShowTipTimes;
                        break;
                    case "component_move_out_freezer":
                        outFreezeSubcommand = new OutFreezeSubcommand();
                        outFreezeSubcommand.enabled = (value == 1);
                        break;
                    case "app_untrust_uninstall_show_tip":
                        uninstallAfterTipSubcommand = new UninstallAfterTipSubcommand();
                        uninstallAfterTipSubcommand.enabled = (value == 1);
                        uninstallAfterTipSubcommand.maxTipTimes = maxShowTipTimes;
                        break;
                    case "app_limit_datausage":
                        limitUsageSubcommand = new LimitUsageSubcommand();
                        limitUsageSubcommand.enabled = (value == 1);
                        break;
                    case "app_limit_datausage_show_tip":
                        limitUsageAfterTipSubcommand = new LimitUsageAfterTipSubcommand();
                        limitUsageAfterTipSubcommand.enabled = (value == 1);
                        limitUsageAfterTipSubcommand.maxTipTimes = maxShowTipTimes;
                        break;
                    case "close_app_limit_datausage":
                        closeLimitUsageSubcommand = new CloseLimitUsageSubcommand();
                        closeLimitUsageSubcommand.enabled = (value == 1);
                        break;
                    case "app_no_display_on_top":
                        Log.d("TPMS", "init: new mLimitOnAppTopSubcommand, detail = " + detail);
                        limitOnAppTopSubcommand = new LimitOnAppTopSubcommand();
                        limitOnAppTopSubcommand.enabled = (value == 1);
                        break;
                    case "app_no_display_on_lockscreen":
                        Log.d("TPMS", "init: new mLimitOnLocksreenSubcommand, detail = " + detail);
                        limitOnLockscreenSubcommand = new LimitOnLockscreenSubcommand();
                        // The lockscreen entry sets limit instead of enabled. That flag later
                        // becomes the force argument to limitOnLockscreen.
                        limitOnLockscreenSubcommand.limit = (value == 1);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivated() {
        // The base activation runs first. After that, all subcommands are discarded and this
        // listener is unregistered from AppService.
        super.onActivated();
        clearSubcommands();
        AppService.getInstance().removeCallback(this);
    }

    @Override
    public void onEnabledChanged(boolean exeTimeChaned) {
        synchronized (this) {
            if (exeTimeChaned) {
                // Each one-shot block follows the same shape. It reads the current system state,
                // applies the change only if needed, and reports "" when it acted or "0" when the
                // state already matched. It then marks itself done and calls finishIfAllDone.
                if (freezeSubcommand != null && !freezeSubcommand.done) {
                    if (!isAppDisabled()) {
                        freezeApp();
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "",
                                "component_move_to_freezer",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    } else {
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "0",
                                "component_move_to_freezer",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    }
                    // Marked done even when nothing was changed. Restored state therefore never
                    // repeats a freeze on a later call.
                    freezeSubcommand.done = true;
                    // finishIfAllDone can null every field when this was the last pending step.
                    // That is why each following block re-checks its own field for null.
                    finishIfAllDone();
                }
                if (outFreezeSubcommand != null && !outFreezeSubcommand.done) {
                    // Re-enabling only happens if the package is currently DISABLED. Any other
                    // setting is reported with "0".
                    if (isAppDisabled()) {
                        unfreezeApp();
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "",
                                "component_move_out_freezer",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    } else {
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "0",
                                "component_move_out_freezer",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    }
                    outFreezeSubcommand.done = true;
                    finishIfAllDone();
                }
                if (limitUsageSubcommand != null && !limitUsageSubcommand.done) {
                    // Applies the limit only when the exact policy is not already set. Otherwise
                    // the step counts as already satisfied.
                    if (!isDataUsageLimited()) {
                        limitDataUsage();
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "",
                                "app_limit_datausage",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    } else {
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "0",
                                "app_limit_datausage",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    }
                    limitUsageSubcommand.done = true;
                    finishIfAllDone();
                }
                if (closeLimitUsageSubcommand != null && !closeLimitUsageSubcommand.done) {
                    // The limit is cleared only when isDataUsageLimited sees the exact policy. A
                    // uid with other policy bits is reported with "0" and left as is.
                    if (isDataUsageLimited()) {
                        closeDataUsageLimit();
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "",
                                "close_app_limit_datausage",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    } else {
                        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                1, "0",
                                "close_app_limit_datausage",
                                getCommandVersion(),
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                    }
                    closeLimitUsageSubcommand.done = true;
                    finishIfAllDone();
                }
                if (Obdaza.debug) Log.d("TPMS",
                        "onExeTimeChaned: mLimitOnAppTopSubcommand = "
                                + limitOnAppTopSubcommand + ", mLimitOnLocksreenSubcommand = "
                                + limitOnLockscreenSubcommand);
                // The app-ops step is reported inside limitOnAppTop itself and is marked done
                // whether setMode succeeded or failed.
                if (limitOnAppTopSubcommand != null && !limitOnAppTopSubcommand.done) {
                    Log.d("TPMS", "onExeTimeChaned: ");
                    limitOnAppTop();
                    limitOnAppTopSubcommand.done = true;
                    finishIfAllDone();
                }

                // Runs on every qualifying call because this subcommand has no done flag. It is
                // skipped entirely when SystemUtils.isLockscreenPopSupported() is true.
                if (limitOnLockscreenSubcommand != null
                        && !SystemUtils.isLockscreenPopSupported()) {
                    limitOnLockscreen(limitOnLockscreenSubcommand.limit);
                }
            }
        }
    }

    /**
     * Returns at the first subcommand that exists and is not done. ForceStopSubcommand and
     * LimitOnLockscreenSubcommand are not checked, so they never keep the command open.
     */
    private void finishIfAllDone() {
        synchronized (this) {
            if (limitUsageAfterTipSubcommand != null && !limitUsageAfterTipSubcommand.done) {
                return;
            }
            if (limitUsageSubcommand != null && !limitUsageSubcommand.done) {
                return;
            }
            if (uninstallAfterTipSubcommand != null && !uninstallAfterTipSubcommand.done) {
                return;
            }
            if (freezeAfterTipSubcommand != null && !freezeAfterTipSubcommand.done) {
                return;
            }
            if (freezeSubcommand != null && !freezeSubcommand.done) {
                return;
            }
            if (outFreezeSubcommand != null && !outFreezeSubcommand.done) {
                return;
            }
            if (forceStopAfterTipSubcommand != null && !forceStopAfterTipSubcommand.done) {
                return;
            }
            if (closeLimitUsageSubcommand != null && !closeLimitUsageSubcommand.done) {
                return;
            }
            if (limitOnAppTopSubcommand != null && !limitOnAppTopSubcommand.done) {
                return;
            }
            // Order matters. Fields are nulled first, so any callback that arrives later finds
            // nothing to act on. The state is then set to 0 and the listener removed, which stops
            // further onUidChanged calls.
            clearSubcommands();
            setState(0);
            AppService.getInstance().removeCallback(this);
        }
    }

    /**
     * Only drops references. It does not undo any freeze, data limit, app-ops mode or lockscreen
     * filter already applied to the package.
     */
    private void clearSubcommands() {
        synchronized (this) {
            forceStopSubcommand = null;
            forceStopAfterTipSubcommand = null;
            freezeAfterTipSubcommand = null;
            freezeSubcommand = null;
            outFreezeSubcommand = null;
            uninstallAfterTipSubcommand = null;
            limitUsageAfterTipSubcommand = null;
            limitUsageSubcommand = null;
            closeLimitUsageSubcommand = null;
            limitOnAppTopSubcommand = null;
            limitOnLockscreenSubcommand = null;
        }
    }


    /**
     * Has no done flag. Once enabled, it keeps scheduling force-stops on each foreground change
     * until the subcommands are cleared.
     */
    private class ForceStopSubcommand {
        public boolean enabled;
    }

    public class ForceStopAfterTipSubcommand {
        /**
         * The tip variants share these fields. enabled comes from "value", maxTipTimes from
         * "max_showtips_time", showTipTimes counts dialogs shown, and done is set on confirmation.
         */
        public boolean enabled;
        /**
         * Incremented just before each dialog opens, so cancelled and dismissed dialogs count as
         * well. It is saved and restored with the command state.
         */
        public int showTipTimes = 0;
        public int maxTipTimes = 0;
        public boolean done;
    }

    public class FreezeSubcommand {
        /**
         * Set once the one-shot step in onEnabledChanged has run.
         */
        public boolean enabled;
        public boolean done;
    }

    public class FreezeAfterTipSubcommand {
        public boolean enabled;
        public int showTipTimes = 0;
        public int maxTipTimes = 0;
        public boolean done;
    }

    public class OutFreezeSubcommand {
        public boolean enabled;
        public boolean done;
    }

    public class UninstallAfterTipSubcommand {
        public boolean enabled;
        public int showTipTimes = 0;
        public int maxTipTimes = 0;
        public boolean done;
    }

    public class LimitUsageSubcommand {
        public boolean enabled;
        public boolean done;
    }

    public class LimitUsageAfterTipSubcommand {
        public boolean enabled;
        public int showTipTimes = 0;
        public int maxTipTimes = 0;
        public boolean done;
    }

    public class CloseLimitUsageSubcommand {
        public boolean enabled;
        public boolean done;
    }

    public class LimitOnAppTopSubcommand {
        public boolean enabled;
        public boolean done;
    }

    public class LimitOnLockscreenSubcommand {
        /**
         * Comes from "value" in initSubcommands and is overwritten by restored state. It is passed
         * as force to limitOnLockscreen.
         */
        public boolean limit;

        /**
         * Together with limit, this selects the re-apply path in limitOnLockscreen. It is only set
         * from restored state here.
         */
        public boolean firstExecuted;
        public String componentName;

        @Override
        public String toString() {
            return "LimitOnLocksreenSubcommand{" +
                    "limit=" + limit +
                    ", componentName=" + componentName +
                    ", isFirstExcuted=" + firstExecuted +
                    '}';
        }
    }

    /**
     * The package is handed to AppService.removePackage. The execution is then counted under the
     * tip variant if that subcommand exists, otherwise under the plain variant. If neither exists,
     * nothing is counted.
     */
    private void forceStopApp() {
        AppService.getInstance().removePackage(packageName2);
        if (forceStopAfterTipSubcommand != null) {
            AthenaDelegator.getInstance(context).countHolaExecuted(getId(), 1,
                    "", "app_forcestop_show_tip",
                    getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        } else if (forceStopSubcommand != null) {
            AthenaDelegator.getInstance(context).countHolaExecuted(getId(), 1,
                    "", "app_forcestop",
                    getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
    }

    /**
     * 5 × 60 × 1000 = 300,000 ms. A force-stop scheduled on a foreground change runs after this
     * delay unless a background change for the same uid cancels it first.
     */
    public static long showDelay = 5 * 60 * 1000L;

    @Override
    public void onUidChanged(int fgUid, int bgUid) {
        int uid;
        try {
            // The uid is resolved on every call. If the package is gone, the call returns before
            // taking the lock.
            uid = context.getPackageManager().getPackageUid(packageName2, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        synchronized (this) {
            // The force-stop scheduling applies to the plain subcommand when enabled, and to the
            // tip variant only after it is confirmed and enabled.
            if ((forceStopSubcommand != null && forceStopSubcommand.enabled)
                    || (forceStopAfterTipSubcommand != null
                    && forceStopAfterTipSubcommand.done && forceStopAfterTipSubcommand.enabled)) {
                if (uid == bgUid) {
                    // All pending runs of checkRunnable are removed, and the method returns early.
                    // In that case the uninstall tip below is not considered during this call.
                    BackgroundExecutor.getHandler().removeCallbacks(checkRunnable);
                    return;
                } else if (uid == fgUid) {
                    // Each foreground change posts another run, 300,000 ms from now.
                    BackgroundExecutor.getHandler().postDelayed(checkRunnable, showDelay);
                }
            }

            // Only one tip is shown per call. Each show path returns, so the force-stop tip takes
            // priority over the uninstall tip, which takes priority over the freeze and data tips.
            if (fgUid == uid) {
                if (forceStopAfterTipSubcommand != null && !forceStopAfterTipSubcommand.done
                        && forceStopAfterTipSubcommand.showTipTimes
                        < forceStopAfterTipSubcommand.maxTipTimes
                        && isInTimeRange() && !isShownToday()
                        && isDurationExpired(3 * 60 * 60 * 1000)) { // 3h
                    showForceStopTip();
                    return;
                }
            }

            // The uninstall tip is the only tip that reacts to the background uid rather than the
            // foreground uid.
            if (bgUid == uid) {
                if (uninstallAfterTipSubcommand != null && !uninstallAfterTipSubcommand.done
                        && uninstallAfterTipSubcommand.enabled
                        && uninstallAfterTipSubcommand.showTipTimes
                        < uninstallAfterTipSubcommand.maxTipTimes
                        && isInTimeRange() && !isShownToday()
                        && isDurationExpired(3 * 60 * 60 * 1000)) { // 3h
                    showUninstallTip();
                    return;
                }
            }

            if (fgUid == uid) {
                if (freezeAfterTipSubcommand != null && !freezeAfterTipSubcommand.done
                        && freezeAfterTipSubcommand.showTipTimes
                        < freezeAfterTipSubcommand.maxTipTimes
                        && isInTimeRange() && !isShownToday()
                        && isDurationExpired(3 * 60 * 60 * 1000)) { // 3h
                    showFreezeTip();
                    return;
                }
            }

            if (fgUid == uid) {
                if (limitUsageAfterTipSubcommand != null && !limitUsageAfterTipSubcommand.done
                        && limitUsageAfterTipSubcommand.enabled
                        && limitUsageAfterTipSubcommand.showTipTimes
                        < limitUsageAfterTipSubcommand.maxTipTimes
                        && isInTimeRange() && !isShownToday()
                        && isDurationExpired(3 * 60 * 60 * 1000)) { // 3h
                    // Last in the chain, so no return is needed here.
                    showDataUsageTip();
                }
            }
        }
    }

    /**
     * Loads the app label for the message and builds callbacks. It then bumps the show count
     * before the dialog opens. If the package cannot be found, nothing is counted or shown.
     */
    private void showForceStopTip() {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence label = pm.getApplicationInfo(getPackageName(), 0).loadLabel(pm);
            String body = context.getString(R.string.power_force_stop, label);
            TipActionCallback tipActionCallback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    synchronized (LimitAppCommand.this) {
                        if (forceStopAfterTipSubcommand != null) {
                            // Confirming makes the tip variant done. From then on, onUidChanged
                            // schedules force-stops through its first block.
                            forceStopAfterTipSubcommand.done = true;
                        }
                    }
                    // The first force-stop runs right away on the calling thread, not after
                    // showDelay.
                    checkRunnable.run();
                    saveToFile();
                }

                @Override
                public void onCancel() {
                    synchronized (LimitAppCommand.this) {
                        // Finishing is only attempted once the show count has reached the maximum.
                        // Example: max 2 and count 1 means the tip can still be offered again.
                        if (forceStopAfterTipSubcommand != null && forceStopAfterTipSubcommand.showTipTimes
                                >= forceStopAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onDismiss() {
                    synchronized (LimitAppCommand.this) {
                        if (forceStopAfterTipSubcommand != null && forceStopAfterTipSubcommand.showTipTimes
                                >= forceStopAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }
            };
            // The count is raised before showDialog. A dialog that never reports back still counts
            // toward maxTipTimes.
            if (forceStopAfterTipSubcommand != null)
            forceStopAfterTipSubcommand.showTipTimes++;
            showDialog("", body, "app_forcestop_show_tip",
                    getPackageName(), tipActionCallback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "name not found", e);
        }
    }

    /**
     * Same shape as showForceStopTip, but confirming disables the package instead of
     * force-stopping it.
     */
    private void showFreezeTip() {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence label = pm.getApplicationInfo(getPackageName(), 0).loadLabel(pm);
            String body = context.getString(R.string.power_freezer, label);
            TipActionCallback tipActionCallback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    synchronized (LimitAppCommand.this) {
                        if (freezeAfterTipSubcommand != null) {
                            // Disables only if the package is not already DISABLED. The
                            // already-disabled case is reported with "0".
                            if (!isAppDisabled()) {
                                freezeApp();
                                AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                        1, "",
                                        "component_move_to_freezer_show_tip",
                                        getCommandVersion(),
                                        BuildInfo.ChannelConfig.channel, "2.13");
                            } else {
                                AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                        1, "0",
                                        "component_move_to_freezer_show_tip",
                                        getCommandVersion(),
                                        BuildInfo.ChannelConfig.channel, "2.13");
                            }
                            // Set inside the lock together with finishIfAllDone, so the completion
                            // check sees the new flag.
                            freezeAfterTipSubcommand.done = true;
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onCancel() {
                    synchronized (LimitAppCommand.this) {
                        // Same rule as the other tips: finishing is considered only after the
                        // final allowed show.
                        if (freezeAfterTipSubcommand != null && freezeAfterTipSubcommand.showTipTimes
                                >= freezeAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onDismiss() {
                    synchronized (LimitAppCommand.this) {
                        if (freezeAfterTipSubcommand != null && freezeAfterTipSubcommand.showTipTimes
                                >= freezeAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }
            };
            if (freezeAfterTipSubcommand != null)
            freezeAfterTipSubcommand.showTipTimes++;
            showDialog("", body, "component_move_to_freezer_show_tip",
                    getPackageName(), tipActionCallback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "name not found", e);
        }
    }

    /**
     * Same shape as the other tips, but confirming sets the background metered-data policy.
     */
    private void showDataUsageTip() {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence label = pm.getApplicationInfo(getPackageName(), 0).loadLabel(pm);
            String body = context.getString(R.string.data_mach_stop, label);
            TipActionCallback tipActionCallback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    synchronized (LimitAppCommand.this) {
                        if (limitUsageAfterTipSubcommand != null) {
                            // The limit is applied only when the exact policy is missing. The
                            // other case is reported with "0".
                            if (!isDataUsageLimited()) {
                                // limit usage
                                limitDataUsage();
                                AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                        1, "",
                                        "app_limit_datausage_show_tip",
                                        getCommandVersion(),
                                        BuildInfo.ChannelConfig.channel, "2.13");
                            } else {
                                AthenaDelegator.getInstance(context).trackHolaExecuted(getId(),
                                        1, "0",
                                        "app_limit_datausage_show_tip",
                                        getCommandVersion(),
                                        BuildInfo.ChannelConfig.channel, "2.13");
                            }
                            // Marked done whether or not the policy had to change.
                            limitUsageAfterTipSubcommand.done = true;

                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onCancel() {
                    synchronized (LimitAppCommand.this) {
                        // No further action is taken until the show count reaches maxTipTimes.
                        if (limitUsageAfterTipSubcommand != null && limitUsageAfterTipSubcommand.showTipTimes
                                >= limitUsageAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onDismiss() {
                    synchronized (LimitAppCommand.this) {
                        if (limitUsageAfterTipSubcommand != null && limitUsageAfterTipSubcommand.showTipTimes
                                >= limitUsageAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }
            };
            if (limitUsageAfterTipSubcommand != null)
            limitUsageAfterTipSubcommand.showTipTimes++;
            showDialog("", body, "app_limit_datausage_show_tip",
                    getPackageName(), tipActionCallback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "name not found", e);
        }
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    /**
     * Holds the one pending removal receiver, if any. It is reset to null when the receiver sees
     * this package removed.
     */
    private BroadcastReceiver uninstallReceiver;

    /**
     * Confirming opens the uninstall screen and waits for a removal broadcast. Only that broadcast
     * marks the subcommand done; confirming alone does not.
     */
    private void showUninstallTip() {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence label = pm.getApplicationInfo(getPackageName(), 0).loadLabel(pm);
            String body = context.getString(R.string.risk_app_launch_uninstall, label);
            TipActionCallback tipActionCallback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    synchronized (LimitAppCommand.this) {
                        if (uninstallAfterTipSubcommand != null) {
                            try {
                                // The first attempt uses ACTION_DELETE for the package.
                                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
                                // Context that may not be an activity.
                                Intent intent = new Intent(Intent.ACTION_DELETE,
                                        Uri.parse("package:" + getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            } catch (Exception e1) {
                                try {
                                    // If the delete screen cannot be started, the app details
                                    // settings page for the package is opened instead. If that
                                    // fails too, the error is only logged.
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Exception e2) {
                                    Log.e("TPMS", "showUninstallTip a exception: ", e2);
                                }
                            }
                            // The filter matches fully-removed package broadcasts whose data uses
                            // the "package" scheme. The package name is in the data part.
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                            filter.addDataScheme("package");
                            // At most one receiver is registered across accepts. It unregisters
                            // itself only after seeing removal of this command's package.
                            if (uninstallReceiver == null) {
                            uninstallReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // getSchemeSpecificPart of "package:<name>" yields just the
                                    // package name, which is compared with this command's package
                                    // below.
                                    String pkg = intent
                                            .getData()
                                            .getSchemeSpecificPart();

                                    if (Intent.ACTION_PACKAGE_FULLY_REMOVED
                                            .equals(intent.getAction())) {
                                        if (getPackageName().equals(pkg)) {
                                            // Uses the outer command's context explicitly, because
                                            // the onReceive parameter named context shadows it.
                                            AthenaDelegator.getInstance(LimitAppCommand.this.context).trackHolaExecuted(getId(),
                                                    1, "",
                                                    "app_untrust_uninstall_show_tip", getCommandVersion(),
                                                    BuildInfo.ChannelConfig.channel, "2.13");
                                            synchronized (LimitAppCommand.this) {
                                                if (uninstallAfterTipSubcommand != null) {
                                                    uninstallAfterTipSubcommand.done = true;
                                                    finishIfAllDone();
                                                }
                                                // Cleared under the lock, so a later confirmation
                                                // can register a fresh receiver.
                                                uninstallReceiver = null;
                                            }
                                            LocalBroadcastManager.getInstance(LimitAppCommand.this.context)
                                                    .unregisterReceiver(this);
                                        }
                                    }
                                }
                            };
                            // Registered only when no receiver is pending. Repeated confirmations
                            // therefore do not stack receivers.
                            LocalBroadcastManager.getInstance(context).registerReceiver(uninstallReceiver, filter);
                            }
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onCancel() {
                    synchronized (LimitAppCommand.this) {
                        // Declining or dismissing never opens the uninstall screen. Finishing is
                        // considered only at the final allowed show.
                        if (uninstallAfterTipSubcommand != null && uninstallAfterTipSubcommand.showTipTimes
                                >= uninstallAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }

                @Override
                public void onDismiss() {
                    synchronized (LimitAppCommand.this) {
                        if (uninstallAfterTipSubcommand != null && uninstallAfterTipSubcommand.showTipTimes
                                >= uninstallAfterTipSubcommand.maxTipTimes) {
                            finishIfAllDone();
                        }
                    }
                    saveToFile();
                }
            };
            // As with the other tips, the count rises before the dialog appears.
            if (uninstallAfterTipSubcommand != null)
            uninstallAfterTipSubcommand.showTipTimes++;
            showDialog("", body, "app_untrust_uninstall_show_tip",
                    getPackageName(), tipActionCallback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "name not found", e);
        }
    }

    /**
     * Restores only subcommands created by initSubcommands. Missing keys fall back to false, 0 or
     * "". maxTipTimes and enabled are not stored, so they always come from the current command
     * details.
     */
    @Override
    public void onStateRestored(Bundle commandState) {
        synchronized (this) {
            // The base restore runs inside the same lock, before the subcommand fields are filled.
            super.onStateRestored(commandState);
            if (forceStopAfterTipSubcommand != null) {
                forceStopAfterTipSubcommand.done = commandState.getBoolean(
                        "mForceStopAfterTipSubcommand.done", false);
                forceStopAfterTipSubcommand.showTipTimes = commandState.getInt(
                        "mForceStopAfterTipSubcommand.showTipTimes", 0);
            }
            if (freezeSubcommand != null) {
                freezeSubcommand.done = commandState.getBoolean(
                        "mFreezeSubcommand.done", false);
            }
            if (freezeAfterTipSubcommand != null) {
                freezeAfterTipSubcommand.done = commandState.getBoolean(
                        "mFreezeAfterTipSubcommand.done", false);
                freezeAfterTipSubcommand.showTipTimes = commandState.getInt(
                        "mFreezeAfterTipSubcommand.showTipTimes", 0);
            }
            if (outFreezeSubcommand != null) {
                outFreezeSubcommand.done = commandState.getBoolean(
                        "mOutFreezeSubcommand.done", false);
            }
            if (uninstallAfterTipSubcommand != null) {
                uninstallAfterTipSubcommand.done = commandState.getBoolean(
                        "mUninstallAfterTipSubcommand.done", false);
                uninstallAfterTipSubcommand.showTipTimes = commandState.getInt(
                        "mUninstallAfterTipSubcommand.showTipTimes", 0);
            }
            if (limitUsageSubcommand != null) {
                limitUsageSubcommand.done = commandState.getBoolean(
                        "mLimitUsageSubcommand.done", false);
            }
            if (limitUsageAfterTipSubcommand != null) {
                limitUsageAfterTipSubcommand.done = commandState.getBoolean(
                        "mLimitUsageAfterTipSubcommand.done", false);
                limitUsageAfterTipSubcommand.showTipTimes = commandState.getInt(
                        "mLimitUsageAfterTipSubcommand.showTipTimes", 0);
            }
            if (closeLimitUsageSubcommand != null) {
                closeLimitUsageSubcommand.done = commandState.getBoolean(
                        "mCloseLimitUsageSubcommand.done", false);
            }
            if (limitOnAppTopSubcommand != null) {
                limitOnAppTopSubcommand.done = commandState.getBoolean(
                        "mLimitOnAppTopSubcommand.done", false);
            }
            if (limitOnLockscreenSubcommand != null) {
                limitOnLockscreenSubcommand.firstExecuted = commandState.getBoolean(
                        "mLimitOnLocksreenSubcommand.isFirstExcuted", false);
                limitOnLockscreenSubcommand.limit = commandState.getBoolean(
                        "mLimitOnLocksreenSubcommand.limit", false);
                limitOnLockscreenSubcommand.componentName = commandState.getString(
                        "mLimitOnLocksreenSubcommand.componentName", "");
            }
        }
    }

    @Override
    public void onUpdated() {
        super.onUpdated();
        Bundle state = new Bundle();
        // Must run before clearSubcommands. onSaving skips null fields, so saving afterward would
        // lose every done flag and show count.
        onSaving(state);
        clearSubcommands();
        // A subcommand dropped from the new details stays null and its saved values are ignored. A
        // newly added one starts fresh because its keys are absent from the bundle.
        initSubcommands();
        onStateRestored(state);
    }

    @Override
    public void onSaving(Bundle toState) {
        synchronized (this) {
            super.onSaving(toState);
            if (forceStopAfterTipSubcommand != null) {
                toState.putInt("mForceStopAfterTipSubcommand.showTipTimes",
                        forceStopAfterTipSubcommand.showTipTimes);
                toState.putBoolean("mForceStopAfterTipSubcommand.done",
                        forceStopAfterTipSubcommand.done);
            }
            if (freezeSubcommand != null) {
                toState.putBoolean("mFreezeSubcommand.done",
                        freezeSubcommand.done);
            }
            if (freezeAfterTipSubcommand != null) {
                toState.putInt("mFreezeAfterTipSubcommand.showTipTimes",
                        freezeAfterTipSubcommand.showTipTimes);
                toState.putBoolean("mFreezeAfterTipSubcommand.done",
                        freezeAfterTipSubcommand.done);
            }
            if (outFreezeSubcommand != null) {
                toState.putBoolean("mOutFreezeSubcommand.done",
                        outFreezeSubcommand.done);
            }
            if (uninstallAfterTipSubcommand != null) {
                toState.putBoolean("mUninstallAfterTipSubcommand.done",
                        uninstallAfterTipSubcommand.done);
                toState.putInt("mUninstallAfterTipSubcommand.showTipTimes",
                        uninstallAfterTipSubcommand.showTipTimes);
            }
            if (limitUsageSubcommand != null) {
                toState.putBoolean("mLimitUsageSubcommand.done",
                        limitUsageSubcommand.done);
            }
            if (limitUsageAfterTipSubcommand != null) {
                toState.putBoolean("mLimitUsageAfterTipSubcommand.done",
                        limitUsageAfterTipSubcommand.done);
                toState.putInt("mLimitUsageAfterTipSubcommand.showTipTimes",
                        limitUsageAfterTipSubcommand.showTipTimes);
            }
            if (closeLimitUsageSubcommand != null) {
                toState.putBoolean("mCloseLimitUsageSubcommand.done",
                        closeLimitUsageSubcommand.done);
            }
            if (limitOnAppTopSubcommand != null) {
                toState.putBoolean("mLimitOnAppTopSubcommand.done",
                        limitOnAppTopSubcommand.done);
            }
            if (limitOnLockscreenSubcommand != null) {
                toState.putBoolean("mLimitOnLocksreenSubcommand.isFirstExcuted",
                        limitOnLockscreenSubcommand.firstExecuted);
                toState.putBoolean("mLimitOnLocksreenSubcommand.limit",
                        limitOnLockscreenSubcommand.limit);
                toState.putString("mLimitOnLocksreenSubcommand.componentName",
                        limitOnLockscreenSubcommand.componentName);
            }
        }
    }

    @Override
    public void onReset() {
        if(getState() == 1) {
            AppService.getInstance().addCallback(this);
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        synchronized (this) {
            if(forceStopAfterTipSubcommand != null) {
                pw.println("mForceStopAfterTipSubcommand.showTipTimes="
                        + forceStopAfterTipSubcommand.showTipTimes);
                pw.println("mForceStopAfterTipSubcommand.done="
                        + forceStopAfterTipSubcommand.done);
            }
            if(freezeSubcommand != null) {
                pw.println("mFreezeSubcommand.done="
                        + freezeSubcommand.done);
            }
            if(freezeAfterTipSubcommand != null) {
                pw.println("mFreezeAfterTipSubcommand.showTipTimes="
                        + freezeAfterTipSubcommand.showTipTimes);
                pw.println("mFreezeAfterTipSubcommand.done="
                        + freezeAfterTipSubcommand.done);
            }
            if(outFreezeSubcommand != null) {
                pw.println("mOutFreezeSubcommand.done="
                        + outFreezeSubcommand.done);
            }
            if(uninstallAfterTipSubcommand != null) {
                pw.println("mUninstallAfterTipSubcommand.done="
                        + uninstallAfterTipSubcommand.done);
                pw.println("mUninstallAfterTipSubcommand.maxTipTimes="
                        + uninstallAfterTipSubcommand.maxTipTimes);
            }
            if(limitUsageSubcommand != null) {
                pw.println("mLimitUsageSubcommand.done="
                        + limitUsageSubcommand.done);
            }
            if(limitUsageAfterTipSubcommand != null) {
                pw.println("mLimitUsageAfterTipSubcommand.done="
                        + limitUsageAfterTipSubcommand.done);
                pw.println("mLimitUsageAfterTipSubcommand.maxTipTimes="
                        + limitUsageAfterTipSubcommand.maxTipTimes);
            }
            if(closeLimitUsageSubcommand != null) {
                pw.println("mCloseLimitUsageSubcommand.done="
                        + closeLimitUsageSubcommand.done);
            }
            if(limitOnAppTopSubcommand != null) {
                pw.println("mLimitOnAppTopSubcommand.done="
                        + limitOnAppTopSubcommand.done);
            }
            if(limitOnLockscreenSubcommand != null) {
                pw.println("mLimitOnLocksreenSubcommand.isFirstExcuted="
                        + limitOnLockscreenSubcommand.firstExecuted);
                pw.println("mLimitOnLocksreenSubcommand.limit="
                        + limitOnLockscreenSubcommand.limit);
                pw.println("mLimitOnLocksreenSubcommand.componentName="
                        + limitOnLockscreenSubcommand.componentName);
            }
        }
    }
}
