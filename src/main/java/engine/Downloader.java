package engine;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.listener.DownloadListener;
import app.download.task.DownloadApkTask;
import app.download.task.DownloadTask;
import app.download.task.ImageDownloadTask;
import http.HttpManager;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a task's url to filePath/fileName on its own thread, resuming a partial file with a
 * Range request, and reports progress, finish or failure to the task's listener. Start and pause
 * are reported by the task itself.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    private final DownloaderConfig config;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Object, Call> calls = new ConcurrentHashMap<>();

    public Downloader(DownloaderConfig config) {
        this.config = config;
    }

    public void downloadApk(DownloadApkTask task) {
        executor.execute(() -> download(task));
    }

    public void downloadImage(ImageDownloadTask task) {
        executor.execute(() -> download(task));
    }

    /**
     * Cancels the call of the task with this tag. The call stays here until its body is read,
     * since the client's dispatcher lets go of it once the headers have arrived.
     */
    public void cancel(Object tag) {
        Call call = tag == null ? null : calls.get(tag);
        if (call != null) {
            call.cancel();
        }
    }

    private void download(DownloadTask task) {
        DownloadListener listener = task.getListener();
        File file = new File(task.getFilePath(), task.getFileName());
        long start = file.exists() ? file.length() : 0L;
        Request.Builder builder = new Request.Builder().url(task.getUrl()).tag(task.getTag());
        if (start > 0) {
            builder.header("Range", "bytes=" + start + "-");
        }
        Call call = HttpManager.getClient().newCall(builder.build());
        calls.put(task.getTag(), call);
        try (Response response = call.execute()) {
            if (HttpManager.isDebug()) {
                Log.d(TAG, "download " + task.getUrl() + " from " + start + ", code = " + response.code());
            }
            if (response.code() != 200 && response.code() != 206) {
                ResponseBody errorBody = response.body();
                listener.onDownloadFail(response.code(), response.message(), errorBody == null ? "" : errorBody.string());
                return;
            }
            // A server that ignores the Range header sends the whole file again.
            boolean append = response.code() == 206;
            long done = append ? start : 0L;
            ResponseBody body = response.body();
            long total = body.contentLength() < 0 ? -1L : done + body.contentLength();
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    listener.onDownloadProgress(done, total);
                }
            }
            listener.onDownloadFinish(file);
        } catch (IOException e) {
            // A call canceled by a pause reports nothing: the pause has been reported already.
            if (!call.isCanceled()) {
                listener.onDownloadFail(-1, e.getClass().getSimpleName(), e.getMessage());
            }
        } finally {
            calls.remove(task.getTag(), call);
        }
    }
}
