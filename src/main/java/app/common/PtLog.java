/*
 * Writes to Android's log with every tag prefixed by "PtCl_"; only debugIfEnabled is gated.
 */
package app.common;

import android.util.Log;

import com.prirabex.PriraBex;

public class PtLog {

    private static boolean debugEnabled;

    static {
        // Read once at class load, so debug output through debugIfEnabled is on only when partner
        // mode is off, and later changes are not seen.
        debugEnabled = !PriraBex.isPartnerEnabled();
    }

    public static void debugPrint(String tag, String msg) {
        Log.d("PtCl_" + tag, msg);
    }

    public static void debugIfEnabled(String tag, String msg) {
        if (debugEnabled) {
            debugPrint(tag, msg);
        }
    }

    public static void logDebugAlways(String tag, String msg) {
        debugPrint(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e("PtCl_" + tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w("PtCl_" + tag, msg);
    }

}
