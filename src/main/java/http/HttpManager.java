package http;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * Holds the OkHttpClient that downloads go through.
 */
public class HttpManager {
    private static OkHttpClient client;
    private static boolean debug = false;

    public static void init(Context context, OkHttpClient client) {
        HttpManager.client = client;
    }

    public static void enableDebug() {
        debug = true;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
