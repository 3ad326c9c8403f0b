/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push;

import com.transsion.push.bean.PushMessage;

public interface TPushListener {
    void onPushReceive(long messageId, PushMessage message, int type);

    void onMessageReceive(long messageId, String message, int type);

    void onSdkInitSuccess(String clientId, String phoneNumber);

    void onNotificationShow(long messageId, String pkg);

    void onClickException(long messageId, String reason);
}
