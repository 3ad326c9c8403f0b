package app.network;

import util.Logger2;

/**
 * Download network events; they are logged.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";

    public static void reportRetry(String url, String msg) {
        Logger2.info(TAG, "retry url = " + url + ", msg = " + msg);
    }

    public static void reportEvent(String key, String value) {
        Logger2.info(TAG, key + " = " + value);
    }

    public static void reportIpDomain(String key, String domain, String ip) {
        Logger2.info(TAG, key + " domain = " + domain + ", ip = " + ip);
    }
}
