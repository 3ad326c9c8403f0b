package app.device.info;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background work: a cached thread pool (execute, submit) and one handler on its own
 * HandlerThread, never the main looper (getHandler).
 */
public class BackgroundExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static volatile Handler handler;

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static Future<?> submit(Runnable runnable) {
        return POOL.submit(runnable);
    }

    public static Handler getHandler() {
        if (handler == null) {
            synchronized (BackgroundExecutor.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("background");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }
}
