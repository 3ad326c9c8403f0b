package download;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a url into dirPath/fileName on the caller's thread and reports through the callback.
 */
public class Downloader {

    public interface Callback {
        void onSuccess(File downloadFile);

        void onFailure(Exception e);

        void onProgress(int progress);
    }

    private static final Downloader sInstance = new Downloader();

    public static Downloader getInstance() {
        return sInstance;
    }

    public void download(String url, String dirPath, String fileName, Callback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailure(new IllegalArgumentException("url is empty"));
            return;
        }
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".tmp");
        try {
            dir.mkdirs();
            URLConnection connection = new URL(url).openConnection();
            connection.setReadTimeout(10 * 1000);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("http code " + code + " for " + url);
                }
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        callback.onProgress((int) (done * 100 / total));
                    }
                }
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } catch (Exception e) {
            temp.delete();
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(target);
    }
}
