/*
 * Process-wide singleton between DownloadManager and the downloader engine and task store.
 * Download and cancel calls go straight to the Downloader, while task records are written to
 * TaskStore on a WorkerPool worker thread. init sets up the app context, debug logging and the
 * shared OkHttp client once; getInstance builds the Downloader and TaskStore on first use.
 */
package download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import app.download.task.DownloadApkTask;
import app.download.task.DownloadTask;
import app.download.task.ImageDownloadTask;
import app.network.CallEventListener;
import app.network.DomainChangeInterceptor;

import engine.Downloader;
import engine.DownloaderConfig;
import http.HttpManager;
import store.TaskStore;
import util.ContextHolder;
import util.Logger2;

import worker.WorkerPool;

public class DownloadService {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DownloadService instance;

    protected TaskStore dispatcher;
    /**
     * Set by the first init call; later calls return at once and keep the first context and debug
     * setting.
     */
    private static boolean started = false;

    /**
     * Shared by all tasks, so a progress report for one task within a second of another task's
     * report is dropped.
     */
    private long lastNotifyTime = 0;  // the last time a progress update was posted

    private Downloader installer;

    private static boolean debug = false;

    private DownloadService() {
        initComponents();
    }

    /**
     * The constructor passes ContextHolder.get() to TaskStore, so the first call should
     * come after init has set the context.
     */
    public static DownloadService getInstance() {
        if (instance == null) {
            synchronized (DownloadService.class) {
                if (instance == null) {
                    instance = new DownloadService();
                }
            }
        }
        return instance;
    }

    private static OkHttpClient createHttpClient() {
        OkHttpClient client;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.retryOnConnectionFailure(true);
            builder.eventListenerFactory(CallEventListener.FACTORY);

            builder.addInterceptor(new DomainChangeInterceptor());

            List<Protocol> protocols = new ArrayList<>();
            // OkHttp rejects a protocol list without HTTP_1_1, so it stays beside HTTP_2.
            protocols.add(Protocol.HTTP_1_1);
            protocols.add(Protocol.HTTP_2);
            builder.protocols(protocols)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);


            client = builder.build();
        } catch (Exception e) {
            // A builder failure is rethrown unchecked, so init fails instead of going on without a
            // client.
            throw new RuntimeException(e);
        }

        return client;
    }

    private void initComponents() {
        DownloaderConfig config = new DownloaderConfig();
        installer = new Downloader(config);

        dispatcher = TaskStore.getInstance(ContextHolder.get());
    }

    public static void init(Context context, boolean isDebug) {
        if (started) return;

        started = true;
        // A null context skips ContextHolder setup but is still passed on to HttpManager.
        if (context != null) {
            ContextHolder.init(context);
        }
        setDebug(isDebug);

        HttpManager.init(context, createHttpClient());
        if (isDebug) {
            HttpManager.enableDebug();
        }
    }


    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DownloadService.debug = debug;
        Logger2.setDebug(debug);
    }


    /**
     * Asks the Downloader to cancel whatever matches this object; DownloadManager passes the
     * task's tag.
     */
    public void notifyEvent(Object event) {
        installer.cancel(event);
    }

    public void downloadApk(DownloadApkTask task) {
        installer.downloadApk(task);
    }

    public void downloadPatch(ImageDownloadTask task) {
        installer.downloadImage(task);
    }

    public void reportTaskResult(DownloadTask task) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread; a stored record equal to the task is updated,
                // otherwise the task is inserted as new.
                DownloadTask old = findTask(task);
                if (task.equals(old)) {
                    dispatcher.update(task);
                } else {
                    dispatcher.insert(task);
                }


            }
        });
    }

    public <T extends DownloadTask> T findTask(T task) {

        return dispatcher.find(task);
    }

    public void runOnWorker(Runnable task) {
        WorkerPool.getInstance().getExecutors().getWorker().execute(task);
    }


    public void reportTaskFinished(DownloadTask task) {

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                dispatcher.update(task);
            }
        });
    }

    // At most one progress update per second is posted.
    public void reportTaskProgress(DownloadTask task) {
        long currTime = System.currentTimeMillis();
        // A report at 1000 ms posts, one at 1500 ms is dropped, and one at 2000 ms posts, since
        // 2000 - 1000 is not below 1000.
        if (currTime - lastNotifyTime < 1000L) {
            return;
        }
        lastNotifyTime = currTime;

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                dispatcher.saveProgress(task);
            }
        });
    }

    public void reportTaskPaused(DownloadTask task) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                dispatcher.markPaused(task);
            }
        });
    }


}
