/* Stand-in for the vendor OxygenBus client SDK (com.transsion.kolun.oxygenbus), which is not published: only the members this app calls. */
package com.transsion.kolun.oxygenbus.common;

import android.app.Application;
import android.content.Context;

import com.transsion.apiinvoke.common.router.ProcessInfo;
import com.transsion.kolun.oxygenbus.ApiPublisherConnection;

import java.util.Collections;

/** Starts the bus client of this process: registers its publisher with the bus. */
public class KolunOxygenBusRegister {
    public static void initClient(Context context) {
        String process = Application.getProcessName();
        if (process == null) {
            process = context.getPackageName();
        }
        ApiPublisherConnection.getInstance().registerRemoteSubscribeStub(context,
                new ProcessInfo(process, Collections.singletonList(context.getPackageName())), context.getPackageName());
    }
}
