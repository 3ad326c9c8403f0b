package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * String settings of the app, kept in the "settings_store" preferences.
 */
public class SettingsStore {
    private static volatile SettingsStore instance;

    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings_store", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the key was never stored.
     */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) throws Exception {
        if (!prefs.edit().putString(key, value).commit()) {
            throw new IOException("cannot store " + key);
        }
    }
}
