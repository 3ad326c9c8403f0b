package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

import storage.AamDatabase;

/**
 * The bitmap loader.
 */
public abstract class BitmapLoader extends ImageLoaderBase {
    @Override
    public void onError(final int id, byte[] data, final Throwable error) {
        // Errors take the same postRunnable path as decoded bitmaps, reaching onBitmapResult with
        // a null bitmap.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onBitmapResult(id, null, error);
            }
        });
    }

    @Override
    public void onData(int id, byte[] data) {
        DecodeTask task = new DecodeTask(this, data, id);
        // Synchronous or background loaders decode on the calling thread; otherwise each payload
        // gets its own new thread, so the caller never waits on decoding.
        if (isSynchronous() || isBackground()) {
            task.run();
        } else {
            Thread loaderThread = new Thread(task);
            loaderThread.start();
        }
    }

    final Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeStream(AamDatabase.toInputStream(ByteBuffer.wrap(data)));
    }

    /**
     * Method called when loading the bitmap failed.
     *
     * @param id    The id
     * @param error The throwable error
     */
    public abstract void onBitmapResult(int id, Bitmap bitmap, Throwable error);

    /**
     * Method called then the bitmap loaded successfully.
     *
     * @param id The id
     */
    public abstract void onBitmapLoaded(int id, Bitmap bitmap);
}
