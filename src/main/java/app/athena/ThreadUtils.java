package app.athena;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created shared handlers and executor. getIoHandler starts one HandlerThread named "io",
 * so everything posted to it runs in order on that single thread.
 */
public class ThreadUtils {
    private static volatile Handler ioHandler;
    private static volatile Handler mainHandler;
    private static volatile ExecutorService executor;

    public static synchronized Handler getIoHandler() {
        if (ioHandler == null) {
            HandlerThread handlerThread = new HandlerThread("io");
            handlerThread.start();
            ioHandler = new Handler(handlerThread.getLooper());
        }
        return ioHandler;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static synchronized void executeIo(Runnable command) {
        if (executor == null) {
            // Single thread: commands run one at a time in submission order.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(command);
    }

    public static void runOnMain(Runnable command) {
        getMainHandler().post(command);
    }
}
