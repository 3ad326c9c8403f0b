/*
 * Limits one target package at the keyguard through a window-event callback registered with the
 * platform ActivityManager. Everything that registers the callback or touches the keyguard filters
 * is gated on CommandManager.sdkVersion being at least 29250. setLimitOnLockscreenPkg picks the
 * target, the limiting flag and the LimitAppCommand used for tracking and saving. The callback
 * then answers keyguard requests by package and adds the target's above-keyguard components to
 * forbiddenPkgs. addForbiddenPkg and restoreFilter send that list to the visibility filter, with
 * lockscreenCount as an increasing sequence number. Packages that ask to disable the keyguard are
 * remembered, so a target that is already among them can be force-stopped.
 */
package app.guard;

import android.app.ActivityManagerNative;
import android.app.AppOpsManager;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.app.ActivityManager;
import com.transsion.common.IbooleanReceipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.athena.AthenaDelegator;
import app.athena.StatsManager;
import app.device.info.DeviceInfo;
import app.event.KeyguardOnScreenEvent;
import app.keepalive.LimitAppCommand;
import jobs.BuildInfo;
import jobs.Obdaza;

public class LockscreenFilter extends AppService.ServiceModule {
    private static LockscreenFilter instance = null;

    private Context context;

    /**
     * Stored as Object and cast to IWindowEventCallback for registration and unregistration; null
     * until createCallback runs.
     */
    private Object callback;

    /**
     * Set by setLimitOnLockscreenPkg. While it is null, every keyguard request is answered false
     * and no component is forbidden.
     */
    private String targetPkg;

    /**
     * Holds component strings in package/class form. They are matched against targetPkg with
     * contains, not equality.
     */
    public ArrayList<String> forbiddenPkgs = new ArrayList<>();

    public boolean limitOnLockscreen = true;

    /**
     * Sequence number sent with each setDisableKeyguardFilter call, incremented after use.
     */
    private int disableKeyguardSn = 0;

    /**
     * Sequence number sent with each visibility filter update. addForbiddenPkg and restoreFilter
     * both increment it, even when the platform call is skipped or fails.
     */
    private int lockscreenCount = 0;

    /**
     * Every package whose uid asked to disable the keyguard. Nothing removes entries.
     * setLimitOnLockscreenPkg checks it to decide whether to force-stop a new target.
     */
    private Set<String> disableKeyguardPkgs = new HashSet<String>();

    /**
     * Set by create on a supported version; destroy checks it before unregistering.
     */
    private boolean registered = false;

    /**
     * Supplies the id, command version and file saving used in addForbiddenPkg; only
     * setLimitOnLockscreenPkg sets it.
     */
    private LimitAppCommand targetInfo;

    public static LockscreenFilter getInstance() {
        if (instance == null) {
            instance = new LockscreenFilter();
        }

        return instance;
    }

    /**
     * Called only after limiting is switched off. Each forbidden entry that contains the target is
     * passed to addForbiddenPkg, which in that mode removes the entry and sends the shorter list.
     */
    private void applyForbiddenPkgs() {
        if (Obdaza.debug) {
            Log.d("TPMS", "setVisibleToKeyguardAllow: allow show, mForbiddenPkgs = " + forbiddenPkgs);
        }

        if (forbiddenPkgs != null && forbiddenPkgs.size() > 0) {
            // iterate backwards: addForbiddenPkg may remove the current entry
            for (int i = forbiddenPkgs.size() - 1; i >= 0; --i) {
                String forbiddenPkg = forbiddenPkgs.get(i);
                if (forbiddenPkg.contains(targetPkg)) {
                    addForbiddenPkg(forbiddenPkg);
                }
            }
        }
    }

    /**
     * With limiting on, the component is added and the whole list is sent to the visibility
     * filter. With limiting off, it is removed, the filter is first cleared with a null list and
     * then sent what remains. Success is tracked with status 1, and when limiting the component is
     * saved in the command. A RemoteException is tracked with status 2 and the exception text.
     */
    private void addForbiddenPkg(String limitedPkg) {
        if (limitOnLockscreen)
            forbiddenPkgs.add(limitedPkg);

        if (Obdaza.debug) {
            Log.d("TPMS", "setVisibleToKeyguardFilter ======= : mForbiddenPkgs.size() = " + forbiddenPkgs.size() + ", list = " + forbiddenPkgs + ", isLimitOnLockscreen = " + limitOnLockscreen);
        }

        try {
            // Below this version the list may still change, but nothing is sent, tracked or saved;
            // only lockscreenCount advances.
            if (CommandManager.sdkVersion >= 29250) {
                if (!limitOnLockscreen) {
                    forbiddenPkgs.remove(limitedPkg);

                    if (!SystemUtils.isLockscreenPopSupported()) {
                        ActivityManager.instance().setVisibleToKeyguardFilter(null, 0, true);
                    }
                }


                if (Obdaza.debug)
                    Log.d("TPMS", "setVisibleToKeyguardFilter forbidden =====,  locksreenCount = " + this.lockscreenCount + ", array = " + forbiddenPkgs.toArray(new String[0]) + ", list = " + forbiddenPkgs);

                // When lockscreen pop is supported the platform filter is left alone, and only
                // tracking and saving run.
                if (!SystemUtils.isLockscreenPopSupported()) {
                    ActivityManager.instance().setVisibleToKeyguardFilter(forbiddenPkgs.toArray(new String[0]), lockscreenCount, true);
                }

                AthenaDelegator.getInstance(context).trackHolaExecuted(targetInfo.getId(), 1, "", "app_no_display_on_lockscreen", targetInfo.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");

                if (limitOnLockscreen) {
                    // Records the limited component and marks the subcommand as executed before
                    // the command is saved to its file.
                    targetInfo.limitOnLockscreenSubcommand.componentName = limitedPkg;
                    targetInfo.limitOnLockscreenSubcommand.firstExecuted = true;
                    targetInfo.saveToFile();
                }
            }
        } catch (RemoteException e) {
            Log.e("TPMS", "setVisibleToKeyguardFilter keyguard, e = " + e);
            AthenaDelegator.getInstance(context).trackHolaExecuted(targetInfo.getId(), 2, e.toString(), "app_no_display_on_lockscreen", targetInfo.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
        // Sits outside the try, so a failed call still uses up a sequence number.
        lockscreenCount++;
    }

    @Override
    public void create(Context context, AppService manager) {
        this.context = context;
        if (CommandManager.sdkVersion >= 29250) {
            createCallback();
            if (callback != null) {
                ActivityManager.instance().registerWindowEventListener((ActivityManager.IWindowEventCallback) callback, 3);
                Log.d("TPMS", "onCreate: registerWindowEventListener---------");
            }
            registered = true;
        }
    }

    @Override
    public void destroy() {
        if (CommandManager.sdkVersion >= 29250 && registered)
            ActivityManager.instance().unregisterWindowEventListener((ActivityManager.IWindowEventCallback) callback);
    }

    /**
     * All handlers read targetPkg, limitOnLockscreen and forbiddenPkgs when they are called, so a
     * later setLimitOnLockscreenPkg changes their behaviour without registering again. Each
     * receipt is answered true only for the target package and false for any other.
     */
    public void createCallback() {
        callback = new ActivityManager.IWindowEventCallback() {
            @Override
            public void onDisableKeyguard(int id, IbooleanReceipt receipt, int sn) {
                Log.d("TPMS", "iWindowEventCallback onDisableKeyguard~~~~~~~~ uid = " + id + ", receipt = " + receipt + ", sn = " + sn);
                try {
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    PackageManager pm = context.getPackageManager();
                    // One uid can map to several packages. Each one is recorded and answered on
                    // its own, so one receipt may be answered more than once.
                    String[] packageNames = pm.getPackagesForUid(id);
                    if (packageNames != null && packageNames.length > 0) {
                        for (String packageName : packageNames) {
                            disableKeyguardPkgs.add(packageName);
                            if (Obdaza.debug)
                                Log.d("TPMS", "iWindowEventCallback onDisableKeyguard: for packageName = " + packageName + ", mTargetPackageName = " + targetPkg);
                            if (targetPkg != null && packageName.equals(targetPkg)) {
                                // For the target, its uid goes to the disable-keyguard filter with
                                // the next sequence number before the receipt is answered. An
                                // app-op mode is then set for that uid and package.
                                ActivityManager.instance().setDisableKeyguardFilter(new int[]{id}, disableKeyguardSn++, true);
                                receipt.receipt(true);
                                if (Obdaza.debug)
                                    Log.d("TPMS", "iWindowEventCallback onDisableKeyguard: appOpsManager.setMode mTargetPackageName = " + packageName + ", id = " + id + ", if receipt true");
                                appOpsManager.setMode(24, id, packageName, 2);
                            } else {
                                receipt.receipt(false);
                                Log.d("TPMS", "iWindowEventCallback onDisableKeyguard: else receipt false");
                            }
                        }
                    }
                    Log.d("TPMS", "iWindowEventCallback onDisableKeyguard: receipt null");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDismissKeyguard(ComponentName cn, IbooleanReceipt receipt, int sn) {
                if (Obdaza.debug)
                    Log.d("TPMS", "iWindowEventCallback onDismissKeyguard ------- , cn = " + cn.toString() + ", receipt = " + receipt + ", sn = " + sn);

                // Only the package part of the component is compared.
                if (targetPkg != null && targetPkg.equals(cn.getPackageName())) {
                    try {
                        receipt.receipt(true);
                        Log.d("TPMS", "iWindowEventCallback onDismissKeyguard: if receipt true");
                    } catch (RemoteException e) {
                        Log.e("TPMS", "IWindowEventCallback onDismissKeyguard, if e = " + e);
                    }
                } else {
                    try {
                        receipt.receipt(false);
                        Log.d("TPMS", "iWindowEventCallback onDismissKeyguard: else receipt false");
                    } catch (RemoteException e) {
                        Log.e("TPMS", "IWindowEventCallback onDismissKeyguard, else e = " + e);
                    }
                }
            }

            @Override
            public void onWindowsAboveKeyguard(String[] componentNames, int sn) {
                Log.d("TPMS", "iWindowEventCallback onWindowsAboveKeyguard ======= packageNames length = " + componentNames.length + ", sn = " + sn);
                for (int i = 0; i < componentNames.length; ++i) {
                    if (Obdaza.debug)
                        Log.d("TPMS", "iWindowEventCallback onWindowsAboveKeyguard ======= i = " + i + ", componentNames = " + componentNames[i] + ", mTargetPackageName = " + targetPkg + ", mForbiddenPkgs = " + forbiddenPkgs.toString() + ", isLimitOnLockscreen = " + limitOnLockscreen);

                    // The text before the first slash is taken as the package name. It is reported
                    // in a KeyguardOnScreenEvent for every window, target or not.
                    String keyguardPkgName = componentNames[i].substring(0, componentNames[i].indexOf("/"));
                    KeyguardOnScreenEvent keyguardOnScreenEvent = new KeyguardOnScreenEvent(keyguardPkgName, componentNames[i], BuildInfo.ChannelConfig.channel, "2.13", DeviceInfo.readOsVersion());
                    StatsManager.getInstance(context).record(keyguardOnScreenEvent);

                    // A window is forbidden only if it contains the target, is not already listed,
                    // limiting is on and lockscreen pop is unsupported. Example: with target a.b,
                    // the component a.b/.Main is added once and ignored on later reports.
                    if (targetPkg != null && componentNames[i].contains(targetPkg)) {
                        if (!forbiddenPkgs.contains(componentNames[i])) {
                            if (limitOnLockscreen && !SystemUtils.isLockscreenPopSupported()) {
                                addForbiddenPkg(componentNames[i]);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Sends the current forbidden list to the visibility filter, or a null list when it is empty.
     * lockscreenCount advances whether or not anything was sent.
     */
    public void restoreFilter() {
        if (Obdaza.debug)
            Log.d("TPMS", "restoreSetVisibleToKeyguardFilter: forbiddenPkgs = " + forbiddenPkgs.toString());

        if (CommandManager.sdkVersion >= 29250) {
            try {
                if (!SystemUtils.isLockscreenPopSupported()) {
                    if (forbiddenPkgs.isEmpty())
                        ActivityManager.instance().setVisibleToKeyguardFilter(null, lockscreenCount, true);
                    else
                        ActivityManager.instance().setVisibleToKeyguardFilter(forbiddenPkgs.toArray(new String[0]), lockscreenCount, true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        lockscreenCount++;
    }

    /**
     * The three fields are stored first because the force-stop check and applyForbiddenPkgs read
     * them. Example: with limiting on and the target already in disableKeyguardPkgs, the target is
     * force-stopped. With limiting off, entries containing the target are removed through
     * applyForbiddenPkgs.
     */
    public void setLimitOnLockscreenPkg(String targetPackageName, boolean isLimitOnLockscreen, LimitAppCommand cmd) {
        this.targetPkg = targetPackageName;
        this.limitOnLockscreen = isLimitOnLockscreen;
        this.targetInfo = cmd;

        if (Obdaza.debug)
            Log.d("TPMS", "setLimitOnLocksreenPkg: mTargetPackageName = " + targetPackageName + ", isLimitOnLockscreen = " + isLimitOnLockscreen + ", disableKeyguardPkgsSet = " + disableKeyguardPkgs);

        if (limitOnLockscreen && disableKeyguardPkgs.contains(targetPackageName)) {
            IActivityManager am = ActivityManagerNative.getDefault();
            try {
                if (Obdaza.debug)
                    Log.d("TPMS", "setLimitOnLocksreenPkg: forceStopPackage = " + targetPackageName);
                // Force-stops the package for user 0; a RemoteException is only logged.
                am.forceStopPackage(targetPackageName, 0);
            } catch (RemoteException e) {
                Log.d("TPMS", "setLimitOnLocksreenPkg forceStopPackage e = " + e);
                e.printStackTrace();
            }
        }

        if (!limitOnLockscreen)
            applyForbiddenPkgs();
    }

    @Override
    public void start() {
        // NOOP
    }
}
