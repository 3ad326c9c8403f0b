package app.download.listener;

import java.io.File;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public abstract class AbstractDownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart() {
    }

    @Override
    public void onDownloadPause() {
    }

    @Override
    public void onDownloadProgress(long finished, long total) {
    }

    @Override
    public void onDownloadFinish(File file) {
    }

    @Override
    public void onDownloadFail(int failType, String msg, String exMsg) {
    }
}
