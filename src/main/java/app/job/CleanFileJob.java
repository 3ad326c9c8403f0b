/*
 * Turns off the user-experience flag through AthenaDelegator and, only when the OS major version
 * is below 7, deletes the direct entries of its data directory, then finishes with true.
 */
package app.job;

import android.content.Context;
import android.util.Log;

import java.io.File;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

public class CleanFileJob extends SubJob {
    public CleanFileJob(SubJobListener listener, Context context) {
        super(listener, context);
        AthenaDelegator.getInstance(this.context);
    }

    @Override
    public void doJob() {
        Log.i(TAG, "------- cleanFile doJob -------");
        AthenaDelegator.setUserExperience(false);
        if (DeviceInfo.getOsVersionMajor() < 7) {
            File dataDir = new File(AthenaDelegator.dataPath);
            if (dataDir.exists()) {
                File[] dataDirFiles = dataDir.listFiles();
                // File.delete removes only files and empty folders, and its false result is
                // ignored.
                for (File file : dataDirFiles) {
                    file.delete();
                }
            }
        }
        finish(true);
    }

}
