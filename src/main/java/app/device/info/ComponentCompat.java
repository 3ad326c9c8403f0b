/*
 * Enables or disables a component. When the parsed platform SDK version is at least 29240, it
 * first calls the vendor PackageManager, and then always calls the standard Android PackageManager
 * with DONT_KILL_APP. The static block builds the version number by removing dots, so "1.2.3"
 * becomes 123. If parsing fails, sdkVersion stays 0 and the vendor call is skipped.
 */
package app.device.info;

import android.content.ComponentName;
import android.content.Context;

import com.transsion.content.pm.PackageManager;
import com.transsion.os.Build;

public class ComponentCompat {

    public static int sdkVersion = 0;

    static {
        try {
            sdkVersion = Integer.valueOf(Build.PLATFORM_SDK_VERSION.replace(".", ""));
        } catch (Throwable e) {
            android.util.Log.e("TPMS", "PLATFORM_SDK_VERSION e = " + e.getMessage());
        }
        android.util.Log.d("TPMS", "Utils # os-framework PLATFORM_SDK_VERSION ===== " + sdkVersion);
    }

    public static void setComponentEnabled(Context context,
                                           ComponentName componentName, int newState) {
        if (sdkVersion >= 29240) {
            try {
                // Errors here are logged and swallowed, so the standard call below still runs.
                PackageManager.instance().setComponentEnabledSetting(componentName, newState);
            } catch (Throwable e) {
                android.util.Log.e("TPMS", "setComponentEnabledSetting e = " + e.getMessage());
            }
        }
        context.getPackageManager().setComponentEnabledSetting(componentName, newState,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }

}
