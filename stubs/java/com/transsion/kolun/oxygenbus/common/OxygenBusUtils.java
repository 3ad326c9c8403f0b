/* Stand-in for the vendor OxygenBus client SDK (com.transsion.kolun.oxygenbus), which is not published: only the members this app calls. */
package com.transsion.kolun.oxygenbus.common;

import android.os.Handler;
import android.os.HandlerThread;

/** One worker thread for the bus client's work. */
public class OxygenBusUtils {
    private static Handler workHandler;

    static synchronized Handler handler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("OxygenBus");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    public static void postWorkRunnable(Runnable r) {
        handler().post(r);
    }

    public static void postWorkRunnable(Runnable r, long delay) {
        handler().postDelayed(r, delay);
    }

    public static void removeWorkRunnable(Runnable r) {
        handler().removeCallbacks(r);
    }
}
