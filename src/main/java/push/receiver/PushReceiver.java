/*
 * Routes a push message given as JSON text. A cloudVersion key triggers a local cloud_sync
 * broadcast carrying the whole message, a source key picks the handler that applies the message as
 * a payload, and an execute key picks which immediate fetch to start. Each handled message is
 * reported to AthenaDelegator with its msgId, either as "1" or with an error label.
 * handleSdkInitSuccess stores the client id in private preferences and announces it with a
 * cloud_sync broadcast.
 */
package push.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import jobs.BuildInfo;

public  class PushReceiver{

    public static void handleMessage(Context context, long msgId, String message){
        Log.d("TPMS", "PushBroadcastReceiver transmit message = " + message + ", messageId = " + msgId);
        Context appContext = context.getApplicationContext();
        try {
            // A JSONException here is logged and reported as an error, and the "1" report below
            // is skipped.
            JSONObject object = new JSONObject(message);
            PushCommandHandler pushCommandHandler = new PushCommandHandler(appContext);
            if (object.has("cloudVersion")) {
                // The value is read but not used; the broadcast below carries the full message
                // text rather than just the version.
                object.getString("cloudVersion");


                Intent intent = new Intent("cloud_sync");
                intent.putExtra("cloudVersion", message);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // optString yields an empty string when the key is absent, so a message without source
            // skips this block.
            String shot = object.optString("source");
            if (!TextUtils.isEmpty(shot)) {

                // Matching is case-sensitive, and an unknown source is reported and returns before
                // execute is examined; for example, {"source":"holaconfig","execute":"osconfig"}
                // applies the payload, starts the remote config fetch, then reports "1".
                if ("holaconfig".equals(shot)) {
                    pushCommandHandler.applyHolaConfig(message);
                } else if ("osconfig".equals(shot)) {
                    pushCommandHandler.applyOsConfig(message);
                }else {
                    Log.d("TPMS", "PushBroadcastReceiver transmit message is errors commands or request fail!!! for source");
                    AthenaDelegator.getInstance(appContext).trackTpmsMsgUpdate(BuildInfo.VersionTags.versionPrefix, msgId, "error commands for source", "2.13");
                    return;

                }
            }

            String execute = object.optString("execute");
            if (!TextUtils.isEmpty(execute)) {


                // Execute "osconfig" starts the remote ConfigUpdateTask fetch, whereas source
                // "osconfig" applies the message itself as an OS config payload.
                if ("osconfig".equals(execute)) {
                    pushCommandHandler.pushRemoteConfigNow();

                } else if ("holaconfig".equals(execute)) {
                    pushCommandHandler.pushHolaConfigNow();
                }else {
                    Log.d("TPMS", "PushBroadcastReceiver transmit message is errors commands or request fail!!! for execute");
                    AthenaDelegator.getInstance(appContext).trackTpmsMsgUpdate(BuildInfo.VersionTags.versionPrefix, msgId, "error commands for execute", "2.13");
                    return;
                }

            }

        } catch (JSONException e) {
            Log.d("TPMS", "PushBroadcastReceiver onMessageReceive e = " + e.toString());
            AthenaDelegator.getInstance(appContext).trackTpmsMsgUpdate(BuildInfo.VersionTags.versionPrefix, msgId, "error parse message", "2.13");
            return;
        }
        // This is reached on success and when keys are absent. Unknown commands and parse
        // failures skip it.
        AthenaDelegator.getInstance(appContext).trackTpmsMsgUpdate(BuildInfo.VersionTags.versionPrefix, msgId, "1", "2.13");
    }

    public static void handleSdkInitSuccess(Context context, String clientId, String telphoneNumber){

        Log.d("TPMS", "PushBroadcastReceiver onSdkInitSuccess, clientId: " + clientId);
        SharedPreferences holaFoundation = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but readers of the same SharedPreferences see the
        // new id in memory at once, before the broadcast below is sent.
        holaFoundation.edit().putString("KEY_OF_CLIENT_ID", clientId).apply();

        Intent intent = new Intent("cloud_sync");
        // The fixed value clientIdInit lets cloud_sync receivers tell this case apart from a push
        // message, which puts the full JSON text under the same extra.
        intent.putExtra("cloudVersion", "clientIdInit");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
