/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.transsion.push.bean.PushMessage;
import com.transsion.push.config.PushRepository;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push client: keeps the listeners it is given and hands each message given to it
 * (deliverMessage, from the push transport or a test) to them. No push server is reachable here:
 * once initialised, it hands each push listener registered a client id through onSdkInitSuccess,
 * as the SDK does once it has registered. The id is made once (random) and kept under "client_id"
 * in the SDK's preferences file "tpush_sp", so a later start gets the same one.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private final List<TPushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final List<NotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private Context context;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void registerPushListener(TPushListener listener) {
        pushListeners.add(listener);
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PushRepository.SP_NAME, Context.MODE_PRIVATE);
        String clientId = sp.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("client_id", clientId).apply();
        }
        listener.onSdkInitSuccess(clientId, "");
    }

    public void registerNotificationListener(NotificationListener listener) {
        notificationListeners.add(listener);
    }

    public void trackShow(PushMessage message, boolean shown) {
        Log.d("TPush", "trackShow " + message.messageId + " " + shown);
    }

    public void deliverMessage(long messageId, String message) {
        for (TPushListener listener : pushListeners) {
            listener.onMessageReceive(messageId, message, 0);
        }
    }
}
