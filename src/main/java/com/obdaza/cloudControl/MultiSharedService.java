/*
 * Bound service that publishes messages over MQTT on behalf of clients. A client binds, receives
 * the Messenger's binder, and sends a Message with what 200 and a Bundle as obj. The appId,
 * packageName and message strings from that Bundle go to MqttManager.publishToTopic. Messages with
 * any other what value are ignored.
 */
package com.obdaza.cloudControl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import mqtt.MqttManager;

public class MultiSharedService extends Service {

    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                // The cast expects obj to be a Bundle; a key that is absent yields a null string.
                Bundle data = (Bundle) msg.obj;
                String appId = data.getString("appId"); // 获取消息中的数据
                String packageName = data.getString("packageName"); // 获取消息中的数据
                String message = data.getString("message"); // 获取消息中的数据

                try {
                    MqttManager.getInstance(MultiSharedService.this).publishToTopic(appId, packageName, message);
                } catch (Exception e) {
                    // A failed publish is only logged, and the client gets no reply.
                    Log.d("TPMS_EVENT", "publishMessage e = " + e.getMessage());
                }
            }
        }
    }
}
