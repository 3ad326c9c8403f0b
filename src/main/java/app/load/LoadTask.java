package app.load;

import app.image.ImageLoadListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the request's url into memory and reports the bytes, or the error, to the listener.
 */
public class LoadTask implements Runnable {
    private final LoadRequest request;
    private final ImageLoadListener listener;

    public LoadTask(LoadRequest request, ImageLoadListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onStart();
        try (InputStream in = new URL(request.getUrl()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            listener.onDataLoaded(request.getId(), out.toByteArray());
        } catch (Exception e) {
            listener.onDataFailed(request.getId(), null, e);
        }
        listener.onFinish();
    }
}
