/*
 * Callback that receives a push message with its built notification, id and action.
 */
package com.transsion.push;

import android.app.Notification;

import com.transsion.push.bean.PushMessage;

public interface NotificationListener {
    void onNotificationRequest(PushMessage message, Notification rawNotification, int id, int action);
}
