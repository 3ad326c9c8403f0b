/*
 * Answers package-manager questions about other packages: whether one is installed, whether it is
 * enabled, and what its uid is. isAppEnabled checks installation first, so the enabled-setting
 * query only runs for a package that was found. Lookups that fail are logged at debug level and
 * then reported as false or -1.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageUtils {

    public static boolean isAppEnabled(String packageName, Context context) {
        // Any state other than COMPONENT_ENABLED_STATE_DISABLED counts as enabled, including the
        // default state and the user-disabled state.
        return isPackageInstalled(packageName, context)
                && (context.getPackageManager().getApplicationEnabledSetting(packageName)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packagename, 0);
            // A missing PackageInfo or package name is treated the same as a package that is not
            // installed.
            if (info != null && info.packageName != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("PackageUtils", "the app is not found: " + packagename);
        }
        return false;
    }

    /** The package's uid, or -1 when it is not installed. */
    public static int getUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("PackageUtils", "the app is not found: " + packageName);
            return -1;
        }
    }
}
