/*
 * Bound service whose binder comes from the EventManager singleton; the service keeps no state of
 * its own. Its dump handler reads leading dash options: -external writes the event manager's state
 * to the dump output, and -debug followed by enable or disable sets the global DebugFlags.enabled
 * switch.
 */
package com.obdaza.external;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.external.EventManager;

import debug.DebugFlags;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ExternalService extends Service {

    public ExternalService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("\nExternalService------------------------------------------------------");
        int opti = 0;
        // Parse leading "-option" arguments; stop at the first non-option
        while (opti < args.length) {
            String opt = args[opti];
            if (opt == null || opt.length() <= 0 || opt.charAt(0) != '-') {
                break;
            }
            // opti moves past the option before any value is read, so for -debug args[opti] is the
            // next argument. That value is not skipped, so for {"-debug","enable"} the flag is set
            // and the next pass sees "enable", which has no dash, and stops.
            opti++;
            if ("-external".equals(opt)) {
                EventManager.getInstance().dump(pw);
            }
            if ("-debug".equals(opt) && args.length > opti) {
                opt = args[opti];
                if ("enable".equals(opt)) {
                    DebugFlags.enabled = true;
                } else if ("disable".equals(opt)) {
                    DebugFlags.enabled = false;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns the EventManager's binder, so clients talk to that object and not to
        // the service.
        return EventManager.getInstance().getBinder();
    }
}
