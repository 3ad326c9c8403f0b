/* Stand-in for the vendor OxygenBus client SDK (com.transsion.kolun.oxygenbus), which is not published: only the members this app calls. */
package com.transsion.kolun.oxygenbus;

import android.content.Context;

/** Finds the OxygenBus app's subscribe server; no bus app is installed on this host, so there is none. */
public class OxygenBusService {
    public static ISubscribeBusServer getSubscribeServer(Context context) {
        return null;
    }
}
