/*
 * Gives code outside this package a way to obtain a DownloadApkTask, whose constructor is
 * package-private.
 */
package app.download.task;

public class DownloadTaskFactory {
    public static DownloadApkTask create() {
        return new DownloadApkTask();
    }
}
