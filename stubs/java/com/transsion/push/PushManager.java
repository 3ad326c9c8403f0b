/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push;

import android.content.Context;
import android.util.Log;

import com.transsion.push.bean.PushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push client: keeps the listeners it is given and hands each message given to it
 * (deliverMessage, from the push transport or a test) to them. No push server is reachable here,
 * so init gets no client id by itself.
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
