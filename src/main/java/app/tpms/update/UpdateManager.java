/*
 * Downloads an update package, checks it against a stored version code and an expected MD5, and
 * retries failed or offline downloads through a connectivity receiver and a 240-second keep-alive
 * alarm. download stores the URL, MD5 and retry flag. It then either starts a task through
 * startDownload or, without network, arms the retry hooks in onNoNetwork. DownloadCallback reports
 * back: a start bumps the persisted down_count and marks the status downing, a failure reaches
 * handleError after 200 ms, and a finished file goes to onDownloadSuccess. The down_count and
 * update_status values in UpdatePrefs are the shared state that decides, across calls, whether to
 * retry, keep waiting or reset.
 */
package app.tpms.update;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.update.UpdateNetworkReceiver;
import com.obdaza.update.UpdateScreenOffReceiver;
import com.plugin.common.Priority;
import com.plugin.strategy.common.DownloadState;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.download.listener.AbstractDownloadListener;
import app.download.task.DownloadApkTask;
import app.download.task.DownloadTaskFactory;
import control.KeepAliveListener;
import app.keepalive2.TpmsService;
import download.DownloadManager;
import download.DownloadService;
import jobs.BuildInfo;
import jobs.Obdaza;

import java.io.File;

public class UpdateManager {

    private String packageName;
    /**
     * Set by download. When true, onDownloadStart leaves down_count unchanged for counts 1 to 3,
     * so a resumed attempt is not counted again.
     */
    private boolean retry;
    private UpdateNetworkReceiver networkReceiver;
    /**
     * True while networkReceiver is registered with LocalBroadcastManager. It keeps the receiver
     * from being registered twice and ensures it is unregistered only when registered.
     */
    private boolean receiverRegistered;
    /**
     * True while keepAliveListener is added and the 240-second keep-alive is held. It is cleared
     * when the listener fires and releases both.
     */
    private boolean alarmRegistered;
    private Context context;
    /**
     * Expected MD5 of the package, compared case-insensitively with the downloaded file's hash in
     * onDownloadSuccess.
     */
    private String serverMd5;
    /**
     * Network type captured in startDownload; handleError sends it with its tracking event.
     */
    private String channel;

    private DownloadManager downloadManager;
    private DownloadApkTask downloadTask;

    /**
     * Created on the first getInstance call. It keeps that call's context until download replaces
     * it.
     */
    private static UpdateManager instance;

    private UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Runs on every keep-alive trigger, but acts only when all four conditions hold: times is 2,
     * the interval is 240, the status is downing and down_count is at most 3. It then removes
     * itself, releases the keep-alive and restarts the download through UpdateManager2. Example:
     * down_count 2, status downing and trigger (2, 240) restart the download; with down_count 4
     * nothing happens.
     */
    private KeepAliveListener keepAliveListener = new KeepAliveListener() {
        @Override
        public void onAliveTrigger(int times, int intervalSeconds) {
            int downCount = UpdatePrefs.getInstance(context).getInt("down_count");
            String updateStatus = UpdatePrefs.getInstance(context).getString("update_status");
            Log.d("TPMS", "UpdateDownloadUtils onKeepAliveTrigger: type = " + times + ", interval = " + intervalSeconds + ", has downCount = " + (downCount) + ", updateStatus = " + updateStatus);
            if (times == 2 && intervalSeconds == 240 && "update_status_downing".equals(updateStatus) && downCount <= 3) {
                Log.d("TPMS", "UpdateDownloadUtils alrm onKeepAliveTrigger:  interval ========= " + intervalSeconds);
                TpmsService.getInstance().removeKeepAliveListener(keepAliveListener);
                TpmsService.getInstance().releaseKeepAlive(240);
                alarmRegistered = false;
                UpdateManager2.getInstance().startDownload(false);
            }
        }
    };

    private boolean isNetworkConnected() {
        boolean result = NetworkUtils.isNetworkAvailable(context);
        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * Reacts to a failed download in tiers set by down_count. It always ensures the connectivity
     * receiver is registered, arms the keep-alive alarm while down_count is 3 or less, and at 7 or
     * more unregisters the receiver and resets all update state. Example: down_count 5 keeps only
     * the receiver; down_count 7 resets.
     */
    private void handleError(final String message, final boolean isMd5Error) {
        if (!isMd5Error) {// md5 failures are already tracked by the caller
            AthenaDelegator.getInstance(context).trackTpmsUpdateDownload(
                    BuildInfo.VersionTags.versionPrefix,
                    "0",
                    serverMd5,
                    message,
                    DeviceInfo.readOsVersion(),
                    channel,
                    "2.13");
        }
        int downCount = UpdatePrefs.getInstance(context).getInt("down_count");
        Log.e("TPMS", "error: downing wifi ---------- downCount = " + downCount + ", isRegisWifi = " + receiverRegistered);
        // A registered connectivity receiver gives a later network change the chance to restart
        // the download. The flag prevents duplicate registrations.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new UpdateNetworkReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, filter);
            receiverRegistered = true;
        }

        if (downCount <= 3) {
            Log.e("TPMS", "error: downing alarm ---------- downCount = " + downCount + ", isRegistUpdateAlarm = " + alarmRegistered);
            if (!alarmRegistered) {
                TpmsService.getInstance().addKeepAliveListener(keepAliveListener);
                TpmsService.getInstance().keepAlive(240);
                alarmRegistered = true;
            }
        }

        if (downCount >= 7) {
            Log.e("TPMS", "error: downing count >= 7 --------- downCount = " + downCount + ", isRegistWifiBroadcast = " + receiverRegistered);
            // The receiver was registered just above, so this branch runs. The reset clears every
            // key, including down_count, and deletes the update directory, so the next download
            // counts from zero.
            if (networkReceiver != null && receiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(networkReceiver);
                receiverRegistered = false;
                Log.e("TPMS", "error: downing downCount >= 7,  fail !!!! unregist\uff0c delete file");
                UpdatePrefs.getInstance(context).resetUpdateStatus();
            }
        }
    }

    /**
     * Verifies a completed file: first its version code against the stored down_version, then its
     * MD5 against serverMd5. Only a file that passes both gets the installing status. An archive
     * that cannot be parsed skips the version check and goes straight to the MD5 test.
     */
    private void onDownloadSuccess(File file) {
        if (networkReceiver != null && receiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
        // Releases the task from the download manager once the file is in hand.
        if (downloadManager != null && downloadTask != null) {
            downloadManager.cancelTask(downloadTask);
            Log.d("TPMS", "downSucessStatus: cancelTask");
        }

        PackageManager packageManager = context.getPackageManager();
        // A null result means the file could not be read as a package archive.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        long localVersion;
        long serverVersion;
        if (packageInfo != null) {
            localVersion = packageInfo.getLongVersionCode();
            serverVersion = UpdatePrefs.getInstance(context).getLong("down_version");
            Log.d("TPMS", "downSucessStatus: localVersion = " + localVersion + ", serverVersion = " + serverVersion);
            // A version code different from down_version resets all update state and deletes the
            // file, with no retry.
            if (localVersion != serverVersion) {
                AthenaDelegator.getInstance(context).trackTpmsUpdateDownload(
                        BuildInfo.VersionTags.versionPrefix,
                        "0",
                        serverMd5,
                        "versionCode is diff",
                        DeviceInfo.readOsVersion(),
                        DeviceInfo.getNetworkType(context),
                        "2.13");
                UpdatePrefs.getInstance(context).resetUpdateStatus();
                return;
            }
        }

        String md5 = FileUtils.getFileMd5(file);
        // serverMd5 must be non-null here. equalsIgnoreCase accepts hex in either case.
        boolean isFileFull = serverMd5.equalsIgnoreCase(md5);
        Log.d("TPMS", "startDownTask onDownloadComplete server md5 = " + serverMd5 + ", local md5 = " + md5 + ", file full = " + isFileFull);
        if (!isFileFull) {
            AthenaDelegator.getInstance(context).trackTpmsUpdateDownload(
                    BuildInfo.VersionTags.versionPrefix,
                    "0",
                    serverMd5,
                    "md5 diff, local: " + md5,
                    DeviceInfo.readOsVersion(),
                    DeviceInfo.getNetworkType(context),
                    "2.13");

            // The update directory is deleted and the error handled after 200 ms on the background
            // handler. Passing true skips a second tracking event, since one was just sent above.
            BackgroundExecutor.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteByPath(FileUtils.getUpdateDir(context));
                    handleError("md5 diff", true);
                }
            }, 200);
        } else {
            // On success, the stored connection domain goes in the same report field that carries
            // the message on failure.
            String connectionDomain = UpdatePrefs.getInstance(context).getString("down_connection_domain");
            AthenaDelegator.getInstance(context).trackTpmsUpdateDownload(
                    BuildInfo.VersionTags.versionPrefix,
                    "1",
                    serverMd5,
                    connectionDomain,
                    DeviceInfo.readOsVersion(),
                    DeviceInfo.getNetworkType(context),
                    "2.13");
            UpdatePrefs.getInstance(context).putString("update_status", "update_status_installing");
            final Handler handler = BackgroundExecutor.getHandler();
            Log.d("TPMS", "startTask: looper = " + (handler.getLooper() != Looper.getMainLooper()));
            // The screen-off receiver is registered only when the background handler runs on a
            // looper other than the main one. The registration itself runs on that handler.
            if (handler.getLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IntentFilter screenOffIntentFilter = new IntentFilter();
                        screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                        LocalBroadcastManager.getInstance(context).registerReceiver(new UpdateScreenOffReceiver(),
                                screenOffIntentFilter);
                    }
                });
            }
        }
    }

    class DownloadCallback extends AbstractDownloadListener {

        @Override
        public void onDownloadProgress(long total, long downloaded) {
            super.onDownloadProgress(total, downloaded);
            float process = (float) total / downloaded * 100;
            if (Obdaza.debug)
                Log.d("TPMS", "startDownTask onProgress: Downloaded = " + total + ", total = " + downloaded + ", process = " + process + "%");
        }

        @Override
        public void onDownloadStart() {
            super.onDownloadStart();
            // With retry set, counts 1 to 3 stay unchanged; every other case increments. Example:
            // retry true and count 2 stays 2; retry false and count 2 becomes 3; retry true and
            // count 0 becomes 1.
            int downCount = UpdatePrefs.getInstance(context).getInt("down_count");
            if (retry && downCount >= 1 && downCount <= 3) {
                Log.d("TPMS", "startDownTask : onStartDownload no++ has down = " + (downCount) + ", downing = " + downCount);
            } else {
                int nextDownCount = downCount + 1;
                UpdatePrefs.getInstance(context).putInt("down_count", nextDownCount);
                Log.d("TPMS", "startDownTask : onStartDownload yes++ has down = " + (downCount) + ", downing = " + nextDownCount);
            }

            // Every start marks the status downing, which the keep-alive listener requires before
            // it restarts a download.
            UpdatePrefs.getInstance(context).putString("update_status", "update_status_downing");
        }

        @Override
        public void onDownloadPause() {
            super.onDownloadPause();
            Log.d("TPMS", "startDownTask: onPause ");
        }

        @Override
        public void onDownloadFinish(File file) {
            super.onDownloadFinish(file);
            Log.d("TPMS", "startDownTask onDownloadComplete: file.getAbsolutePath() = " + file.getAbsolutePath());
            onDownloadSuccess(file);
        }

        @Override
        public void onDownloadFail(int errorCode, String msg, final String message) {
            Log.e("TPMS", "startDownTask onError: code = " + errorCode + ", body = " + msg + ", detail = " + message);
            // Error handling is deferred 200 ms onto the background handler instead of running on
            // the callback's thread.
            BackgroundExecutor.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleError(message, false);
                }
            }, 200);
        }
    }

    /**
     * Creates the single instance on the first call; later calls ignore their context argument.
     */
    static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    DownloadManager getDownloadManager() {
        return downloadManager;
    }

    DownloadApkTask getDownloadTask() {
        return downloadTask;
    }

    /**
     * Arms retries after a start attempted without network. For down_count 0 to 3 it sets the
     * keep-alive alarm, and for 0 to 6 it registers the connectivity receiver; each is skipped if
     * already set. Example: down_count 5 registers only the receiver; 7 registers neither.
     */
    private void onNoNetwork() {
        int downCount = UpdatePrefs.getInstance(context).getInt("down_count");
        Log.d("TPMS", "noNetOperation: ==== net is disconnect...has downCount = " + downCount);
        if (downCount >= 0 && downCount <= 3) {
            Log.d("TPMS", "noNetOperation: has downCount = " + downCount + ", isRegistUpdateAlarm = " + alarmRegistered);
            if (!alarmRegistered) {
                TpmsService.getInstance().addKeepAliveListener(keepAliveListener);
                TpmsService.getInstance().keepAlive(240);
                alarmRegistered = true;
            }
        }
        if (downCount >= 0 && downCount <= 6) {
            Log.d("TPMS", "noNetOperation: has downCount = " + downCount + ", isRegisWifi = " + receiverRegistered);
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                networkReceiver = new UpdateNetworkReceiver();
                LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, filter);
                receiverRegistered = true;
            }
        }
    }

    /**
     * Each call builds a new DownloadManager and task for the URL held in packageName. The task
     * writes to the update directory with immediate priority and is started unless it already
     * reports DOWNLOADING.
     */
    private void startDownload() {
        channel = DeviceInfo.getNetworkType(context);
        DownloadService.init(context, Obdaza.debug);
        downloadManager = new DownloadManager("Tpms_DownloadManager");
        DownloadApkTask task = DownloadTaskFactory.create();
        this.downloadTask = task;
        String apkName = "tpms_update_new";
        task.setApkName(apkName);
        task.setUrl(packageName)
                .setPriority(Priority.IMMEDIATE)
                .setFilePath(FileUtils.getUpdateDir(context))
                .setFileName("tpms_new_pkg");
        task.setCallback(new DownloadCallback());
        int downCount = UpdatePrefs.getInstance(context).getInt("down_count");
        Log.d("TPMS", "startDownTask has downloaded count: " + downCount + ", task status = " + downloadTask.getState().name());
        if (!DownloadState.DOWNLOADING.name().equals(task.getState().name())) {
            Log.d("TPMS", "startDownTask: debug = " + (Obdaza.debug) + ", BuildConfig = false");
            downloadManager.startTask(task);
        }
    }

    /**
     * Replaces the stored context, URL, expected MD5 and retry flag before branching, so this
     * download's callbacks read the new values.
     */
    void download(Context context, String packageUrl, String serverMd5, boolean isRetry) {
        this.packageName = packageUrl;
        this.serverMd5 = serverMd5;
        this.context = context;
        this.retry = isRetry;
        String updateStatus = UpdatePrefs.getInstance(context).getString("update_status");
        Log.d("TPMS", "download: checkNetConnect = " + isNetworkConnected() + ", updateStatus = " + updateStatus);
        if (isNetworkConnected()) {
            startDownload();
        } else {
            onNoNetwork();
        }
    }

}
