/*
 * Decodes the stored bytes with the loader, then posts a DeliverTask carrying the Bitmap, which
 * can be null, through the loader.
 */
package app.image;

import android.graphics.Bitmap;

class DecodeTask implements Runnable {

    final BitmapLoader loader;

    final byte[] data;

    final int id;

    DecodeTask(BitmapLoader loader, byte[] data, int id) {
        this.loader = loader;
        this.data = data;
        this.id = id;
    }

    @Override
    public void run() {
        final Bitmap result = loader.decodeBitmap(data);
        loader.postRunnable(new DeliverTask(this, result));
    }
}
