package app.download.listener;

import java.io.File;

/**
 * Events of one download task, from the downloader to the task and from the task to its caller.
 */
public interface DownloadListener {
    void onDownloadStart();

    void onDownloadPause();

    void onDownloadProgress(long finished, long total);

    void onDownloadFinish(File file);

    void onDownloadFail(int failType, String msg, String exMsg);
}
