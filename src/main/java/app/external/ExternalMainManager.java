package app.external;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.remote.RemoteManager2;
import jobs.InitializableService;

/**
 * Holds one ContentObserver per settings URI that an external subscriber asked for; a change is
 * sent on as the external event "settings:<uri>".
 */
public class ExternalMainManager extends InitializableService {
    private static final String TAG = "ExternalMainManager";
    private static volatile ExternalMainManager instance;
    private final Map<Uri, ContentObserver> observers = new HashMap<>();

    public static ExternalMainManager getInstance() {
        if (instance == null) {
            synchronized (ExternalMainManager.class) {
                if (instance == null) {
                    instance = new ExternalMainManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
    }

    @Override
    public void onServiceDestory() {
    }

    public synchronized void registerSettingsObserver(Context context, Uri uri) {
        if (uri == null || observers.containsKey(uri)) {
            return;
        }
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                Log.d(TAG, "settings changed: " + uri);
                RemoteManager2.get().sendExternalEvent("settings:" + uri);
            }
        };
        context.getContentResolver().registerContentObserver(uri, false, observer);
        observers.put(uri, observer);
    }

    public synchronized void unregisterSettingsObserver(Context context) {
        for (ContentObserver observer : observers.values()) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
    }
}
