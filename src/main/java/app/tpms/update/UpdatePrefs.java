/*
 * Holds update state in the tpms_update_pref file as a single process-wide store built on
 * PrefsStore. It is its own parent, so writes can be chained. resetUpdateStatus returns everything
 * to idle: it wipes the file, writes update_status none, deletes the update directory and cancels
 * any task UpdateManager holds.
 */
package app.tpms.update;

import android.content.Context;
import android.util.Log;

import app.download.task.DownloadApkTask;
import download.DownloadManager;

public class UpdatePrefs extends PrefsStore {

    /**
     * Replaced on every getInstance call, but the constructor reads it only once, when the
     * instance is created.
     */
    private static Context appContext;
    private volatile static UpdatePrefs instance;

    private UpdatePrefs() {
        prefs = appContext.getSharedPreferences("tpms_update_pref", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. Making the store its
     * own parent lets its put methods return it.
     */
    public static UpdatePrefs getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            synchronized (UpdatePrefs.class) {
                if (instance == null) {
                    instance = new UpdatePrefs();
                    instance.setParent(instance);
                }
            }
        }
        return instance;
    }

    public void resetUpdateStatus() {
        Log.d("TPMS", "resetUpdateStatus: ...");
        // Clearing first and writing the status second leaves update_status as the only key, so
        // down_count and down_version read back as 0.
        UpdatePrefs.getInstance(appContext).clear();
        UpdatePrefs.getInstance(appContext).putString("update_status", "update_status_none");
        FileUtils.deleteByPath(FileUtils.getUpdateDir(appContext));
        UpdateManager updateManager = UpdateManager.getInstance(appContext);
        if (updateManager != null) {
            DownloadManager updatedDownloadManager = updateManager.getDownloadManager();
            DownloadApkTask updatedDownloadTask = updateManager.getDownloadTask();
            if (updatedDownloadManager != null && updatedDownloadTask != null) {
                updatedDownloadManager.cancelTask(updatedDownloadTask);
            }
        }
    }


}
