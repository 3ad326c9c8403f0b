/*
 * A singleton store over the private SharedPreferences file palm_id_update_pref, where the update
 * flow records the download URL, version, md5, DNS and update_status. getInstance must be called
 * with a Context before any other use, because the private constructor reads the static
 * appContext. resetUpdateStatus wipes the stored values, sets the status to none and cancels the
 * downloader's current task when there is one.
 */
package app.seltalio;

import android.content.Context;
import android.util.Log;

import app.download.task.DownloadApkTask;
import app.tpms.update.PrefsStore;
import download.DownloadManager;

public class SeltaLioPrefs extends PrefsStore {
    private static volatile SeltaLioPrefs instance;
    private static Context appContext;

    private SeltaLioPrefs() {
        prefs = appContext.getSharedPreferences("palm_id_update_pref", Context.MODE_PRIVATE);
    }

    public static SeltaLioPrefs getInstance(Context context) {
        // The context is replaced on every call, even after the instance exists, and
        // resetUpdateStatus later reuses whichever context was passed last.
        appContext = context;
        if (instance == null) {
            synchronized (SeltaLioPrefs.class) {
                if (instance == null) {
                    instance = new SeltaLioPrefs();
                    instance.setParent(instance);
                }
            }
        }
        return instance;
    }

    public void resetUpdateStatus() {
        Log.d("TPMS", "resetUpdateStatus: ...");
        // clear runs before the status is written, so after a reset the file holds only
        // update_status_none.
        getInstance(appContext).clear();
        getInstance(appContext).putString("update_status", "update_status_none");

        UpdateDownloader updateDownloader = UpdateDownloader.getInstance(appContext);
        if (updateDownloader != null) {
            DownloadManager downloadManager = updateDownloader.getDownloadManager();
            DownloadApkTask downloadApkTask = updateDownloader.getDownloadTask();

            // Cancelling needs both the manager and the task; if either is missing, only the
            // preferences are reset.
            if (downloadManager != null && downloadApkTask != null) {
                downloadManager.cancelTask(downloadApkTask);
            }
        }
    }
}
