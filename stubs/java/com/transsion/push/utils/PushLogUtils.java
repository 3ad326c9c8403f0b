/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push.utils;

import android.util.Log;

public class PushLogUtils {
    public static final Logger LOG = new Logger("TPush");

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        /** debug */
        public void g(String msg) {
            Log.d(tag, msg);
        }

        /** info */
        public void i(String msg) {
            Log.i(tag, msg);
        }
    }
}
