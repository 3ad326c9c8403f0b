/*
 * Copies the device's OS preinstall data into a preinstall file once a context is attached, doing
 * the work on a background thread. Both file paths come from system properties. The copy happens
 * only when the target file holds exactly the single line "0".
 */
package app.preinstall;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.remote.RemoteContextListener;

import jobs.Obdaza;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;

public class PrebuiltDataWriter extends RemoteContextListener {
    private static PrebuiltDataWriter instance;

    /**
     * The context argument is not stored. getInstance keeps the first instance it creates and
     * ignores the context on later calls.
     */
    public PrebuiltDataWriter(Context context) {
    }

    public static PrebuiltDataWriter getInstance(Context context) {
        if (instance == null) {
            instance = new PrebuiltDataWriter(context);
        }

        return instance;
    }

    // When the preinstall file only holds "0", replace its content with the OS preinstall
    // data followed by a marker line.
    private void writePrebuiltData() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File preinstallFile = new File(DeviceInfo.getSystemProperty("ro.appsflyer.preinstall.path"));
                List<String> currentLines = DeviceInfo.readFileLines(preinstallFile, 0, '\uffff');
                // A null list, more than one line, or any other content leaves the file as it is.
                // After a rewrite the file has at least two lines, so later runs stop here.
                if (currentLines == null || currentLines.size() != 1 || !currentLines.get(0).equals("0")) {
                    return;
                }
                File osPreinstallFile = new File(DeviceInfo.getSystemProperty("ro.os.appsflyer.preinstall.path"));
                List<String> newLines = new ArrayList<>();
                List<String> osLines = DeviceInfo.readFileLines(osPreinstallFile, 0, '\uffff');
                if (osLines != null && osLines.size() > 0) {
                    Iterator iterator = osLines.iterator();

                    while(iterator.hasNext()) {
                        String line = (String)iterator.next();
                        newLines.add(line);
                    }

                    newLines.add("***123%&*456#%7890&###");
                }

                // When the OS file is missing or empty, nothing is added, so the target file keeps
                // its "0".
                if (newLines.size() > 0) {
                    DeviceInfo.writeListToFile(preinstallFile, newLines);
                }

            }
        });
    }

    @Override
    public void attachContext(Context context) {
        if (Obdaza.debug) {
            Log.d("AppsFlyer", "start writing prebuilt data ");
        }

        this.writePrebuiltData();
    }
}
