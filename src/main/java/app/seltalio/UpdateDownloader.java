package app.seltalio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.plugin.common.Priority;
import com.plugin.strategy.common.DownloadState;

import app.download.listener.AbstractDownloadListener;
import app.download.task.DownloadApkTask;
import app.download.task.DownloadTaskFactory;
import app.tpms.update.FileUtils;
import app.tpms.update.NetworkUtils;
import download.DownloadManager;
import download.DownloadService;
import jobs.Obdaza;

import java.io.File;

/**
 * Downloads the palm id package that SeltaLioUpdateHandler asks for, as UpdateManager does for
 * the app itself; a complete file is handed on with the local broadcast "seltalio_update".
 */
public class UpdateDownloader {
    private static UpdateDownloader instance;
    private Context context;
    private String serverMd5;
    private DownloadManager downloadManager;
    private DownloadApkTask downloadTask;

    private UpdateDownloader(Context context) {
        this.context = context;
    }

    public static UpdateDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateDownloader(context);
        }
        return instance;
    }

    DownloadManager getDownloadManager() {
        return downloadManager;
    }

    DownloadApkTask getDownloadTask() {
        return downloadTask;
    }

    class DownloadCallback extends AbstractDownloadListener {
        @Override
        public void onDownloadStart() {
            super.onDownloadStart();
            SeltaLioPrefs.getInstance(context).putString("update_status", "update_status_downing");
        }

        @Override
        public void onDownloadFinish(File file) {
            super.onDownloadFinish(file);
            String md5 = FileUtils.getFileMd5(file);
            Log.d("TPMS", "SeltaLio onDownloadFinish: server md5 = " + serverMd5 + ", local md5 = " + md5);
            if (!serverMd5.equalsIgnoreCase(md5)) {
                SeltaLioPrefs.getInstance(context).resetUpdateStatus();
                return;
            }
            SeltaLioPrefs.getInstance(context).putString("update_status", "update_status_installing");
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("seltalio_update").putExtra("file", file.getAbsolutePath()));
        }

        @Override
        public void onDownloadFail(int errorCode, String msg, String message) {
            Log.e("TPMS", "SeltaLio onDownloadFail: code = " + errorCode + ", detail = " + message);
        }
    }

    void download(Context context, String url, String serverMd5, boolean isRetry) {
        this.context = context;
        this.serverMd5 = serverMd5;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        downloadManager = new DownloadManager("SeltaLio_DownloadManager");
        DownloadApkTask task = DownloadTaskFactory.create();
        downloadTask = task;
        task.setApkName("palm_id_update_new");
        task.setUrl(url)
                .setPriority(Priority.IMMEDIATE)
                .setFilePath(context.getCacheDir() + "/palm_id_update")
                .setFileName("palm_id_new_pkg");
        task.setCallback(new DownloadCallback());
        if (!DownloadState.DOWNLOADING.name().equals(task.getState().name())) {
            DownloadService.init(context, Obdaza.debug);
            downloadManager.startTask(task);
        }
    }
}
