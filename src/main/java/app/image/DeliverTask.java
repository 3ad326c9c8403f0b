package app.image;

import android.graphics.Bitmap;

/**
 * Runs wherever the loader posts it, passing the decoded Bitmap and the DecodeTask's id to
 * onBitmapLoaded.
 */
class DeliverTask implements Runnable {
    final DecodeTask decodeTask;

    final Bitmap bitmap;

    DeliverTask(DecodeTask decodeTask, Bitmap bitmap) {
        this.decodeTask = decodeTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        decodeTask.loader.onBitmapLoaded(decodeTask.id, bitmap);
    }
}
