package com.obdaza.cloudControl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.config.OsConfig;
import app.store.FileStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the remote config values that OsConfigRequest stores (FileStore "OSFeature") and
 * RemoteConfigProvider serves, and hands each changed value to the listeners of its key.
 */
public class RemoteConfigGetter {
    private static final String TAG = "RemoteConfigGetter";

    public interface ConfigListener {
        void onConfigChanged(String key, String value);
    }

    private static final Map<String, List<ConfigListener>> listeners = new ConcurrentHashMap<>();

    public static String getConfig(Context context, String key) {
        OsConfig config = OsConfig.fromJson(new FileStore(context, "OSFeature").read());
        if (config == null) {
            return null;
        }
        return config.getEntries().get(key);
    }

    public static void registerListener(String key, ConfigListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static Uri getUri(String key) {
        return Uri.parse("content://com.obdaza.cloudControl.RemoteConfigProvider/config/" + key);
    }

    public static void onConfigChanged(String key, String oldValue, String newValue) {
        List<ConfigListener> list = listeners.get(key);
        if (list == null) {
            return;
        }
        for (ConfigListener listener : list) {
            try {
                listener.onConfigChanged(key, newValue);
            } catch (Exception e) {
                Log.e(TAG, "onConfigChanged: " + key, e);
            }
        }
    }
}
