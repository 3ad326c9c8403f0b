package util;

import android.util.Log;

/** Log wrapper: info always, debug and verbose only after setDebug(true). */
public class Logger2 {
    private static volatile boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debug) Log.v(tag, msg);
    }
}
