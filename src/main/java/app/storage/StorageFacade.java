/*
 * Static entry points that read and write string values through the per-context SettingsStore.
 * They also start a background task that asks KeystoreKeyManager to ensure its key pair exists.
 */
package app.storage;

import android.content.Context;

import app.crypto.KeystoreKeyManager;
import app.settings.SettingsStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageFacade {

    /**
     * The pool has no core threads and at most four, and idle threads stop after two seconds. The
     * SynchronousQueue holds no tasks, so a fifth concurrent submission runs on the caller's
     * thread under CallerRunsPolicy.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(0, 4, 2, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

    public static String getValue(Context context, String key) {
        return SettingsStore.getInstance(context).get(key);
    }

    public static void flushInBackground(final Context context) {
        StorageFacade.executor.execute(new Runnable() {
            @Override
            public void run() {
                KeystoreKeyManager.getInstance().ensureKeyPair(context);
        }});
    }

    public static void putValue(Context context, String key, String value)
            throws Exception {
        SettingsStore.getInstance(context).put(key, value);
    }
}
