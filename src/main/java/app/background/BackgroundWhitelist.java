/*
 * Keeps one shared instance that, given a package name, looks up the package's uid and passes it
 * by reflection to the activity manager. On SDK R and earlier it calls backgroundWhitelistUid, and
 * on later releases it calls backgroundAllowlistUid. attachContext must be called first, because
 * the lookup needs a PackageManager. Uids that were already sent are remembered, so repeated
 * requests for the same package return early.
 */
package app.background;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import control.BackgroundController;
import control.CommandListener;
import control.KeepAliveListener;

import app.remote.RemoteContextListener;

import jobs.Obdaza;

public class BackgroundWhitelist extends RemoteContextListener implements BackgroundController {

    /**
     * Uids already handed on; containsUid checks this list so each uid is sent at most once per
     * process, and the shown code never removes entries.
     */
    ArrayList<Integer> whitelistedUids = new ArrayList<>();

    private static BackgroundWhitelist instance;

    private BackgroundWhitelist() {
    }

    /**
     * Creates the instance lazily on first call; all callers then share whitelistedUids and
     * context.
     */
    public static BackgroundWhitelist getInstance() {
        if (instance == null) instance = new BackgroundWhitelist();
        return instance;
    }

    /**
     * Linear scan over the boxed list, unboxing each entry for the == comparison.
     */
    private boolean containsUid(int uid) {
        for (int value : whitelistedUids) {
            if (value == uid) return true;
        }
        return false;
    }

    /**
     * Set by attachContext; until then whitelistPackage logs and returns without doing anything.
     */
    private Context context;

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void sendCommand(String command) {

    }

    @Override
    public void whitelistPackage(String obj) {
        if (Obdaza.debug) Log.d("TPMS", "backgroundWhitelistUid remote pkg: " + obj);
        if (this.context == null) return;
        PackageManager pm = context.getPackageManager();
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            // An unknown package makes getApplicationInfo throw NameNotFoundException, which the
            // outer catch logs.
            ApplicationInfo info = pm.getApplicationInfo(obj, 0);
            if (info == null || am == null) return;
            if (containsUid(info.uid)) return;
            // The uid is recorded before the reflective call, so a repeat request for the same
            // package returns at containsUid even if the invocation below threw.
            whitelistedUids.add(info.uid);
            // API 30 and earlier use the older method name; a failure on this path falls to the
            // outer catch and is logged at debug level.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                am.getClass().getMethod("backgroundWhitelistUid", int.class).invoke(am, info.uid);
            } else {
                // Newer releases only expose backgroundAllowlistUid, so call it reflectively
                try {
                    Method whitelistUid = am.getClass().getMethod("backgroundAllowlistUid", int.class);
                    whitelistUid.invoke(am, info.uid);
                } catch (Exception e) {
                    Log.e("TPMS", "backgroundAllowUid e = " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also covers reflection errors such as a missing method or a
            // failed invoke, so the caller never sees an exception.
            Log.d("TPMS", "backgroundWhitelistUid:" + t.toString());
        }
    }

    @Override
    public void keepAlive(int obj) {

    }

    @Override
    public void removeKeepAliveListener(KeepAliveListener tracer) {

    }

    @Override
    public String queryState(int method) {
        return "";
    }

    @Override
    public void releaseKeepAlive(int method) {

    }

    @Override
    public void addKeepAliveListener(KeepAliveListener tracer) {

    }

    @Override
    public void addCommandListener(CommandListener tracer) {

    }

    @Override
    public void removeCommandListener(CommandListener tracer) {

    }
}
