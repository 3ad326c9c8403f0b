/* Stand-in for the vendor OxygenBus client SDK (com.transsion.kolun.oxygenbus), which is not published: only the members this app calls. */
package com.transsion.kolun.oxygenbus.common;

import android.os.Handler;

/** The handler the bus client's broadcast receivers run on. */
public class BReceiverHandler {
    public static Handler getWorkHandler() {
        return OxygenBusUtils.handler();
    }
}
