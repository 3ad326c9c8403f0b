package app.image;

import android.os.Handler;
import android.os.Looper;

/** Base of the image loaders: data and errors arrive through onData and onError. */
public abstract class ImageLoaderBase implements ImageLoadListener {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private boolean synchronous;
    private boolean background;

    public abstract void onData(int id, byte[] data);

    public abstract void onError(int id, byte[] data, Throwable error);

    @Override
    public void onDataLoaded(int id, byte[] data) {
        onData(id, data);
    }

    @Override
    public void onDataFailed(int id, byte[] data, Throwable e) {
        onError(id, data, e);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onCancel() {
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    /** Runs the runnable on the main thread. */
    public void postRunnable(Runnable runnable) {
        MAIN.post(runnable);
    }
}
