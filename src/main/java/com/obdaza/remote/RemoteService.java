/*
 * Bound service whose binder lets other processes push events into this one. Incoming intents are
 * rebroadcast locally and may carry an external event for EventManager. A config sync becomes a
 * local broadcast, keep-alive settings go to RemoteObserver, and the debug switch sets DebugFlags.
 * The context that the binder uses is set in onCreate.
 */
package com.obdaza.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.external.EventManager;

import debug.DebugFlags;

/**
 * 供远程其他进程使用
 */
public class RemoteService extends Service {

    /**
     * The application context, assigned in onCreate and read by every binder method that needs
     * one.
     */
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return new RemoteServiceBinder();
    }

    private class RemoteServiceBinder extends IRemoteService.Stub {
        @Override
        public void reset() {
            Log.d("RemoteService", "remoteInit");
            // Repeats the lock-screen notification restart that RemoteManager does at startup,
            // using the stored context.
            com.transsion.lockscreen.noti.LockScreenNotifyManager.getInstance().onMainProcessReboot(context);
        }

        @Override
        public void handleBroadcast(Intent intent) {
            Log.d("RemoteService", "sunProcessIntent event: " + intent);
        }

        /**
         * 转发为本地广播，并处理其中携带的外部事件
         */
        @Override
        public void handleIntent(Intent intent) {
            Log.d("RemoteService", "onReceive: " + intent);
            // The broadcast stays within this process: only receivers registered with
            // LocalBroadcastManager here get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if (intent.hasExtra("external_event")) {
                // An "external_event" extra is handled as well as the local broadcast, through the
                // same path as sendExternalEvent.
                sendExternalEvent(intent.getStringExtra("external_event"));
            }
        }

        @Override
        public void setConfig(int type, int value) {
            Log.d("RemoteService", "onKeepAliveTrigger type: " + type + ", interval: " + value);
            // Type and value pass unchanged to every keep-alive listener.
            RemoteObserver.getInstance().notifyAliveTrigger(type, value);
        }

        /**
         * 同步配置
         */
        @Override
        public void sync() {
            Log.d("RemoteService", "onRemoteConfigChange");
            // Receivers in this process registered for "local_config_updated_action" are notified.
            // The intent carries no extras.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local_config_updated_action"));
        }


        @Override
        public void runCommand(int onNotification, String pkgName, String[] action) {
            Log.d("RemoteService", "onNotification pkgName: " + pkgName);
            if (action != null && action.length != 0 && onNotification == 1) {
                TextUtils.isEmpty(pkgName);
            }
        }

        /**
         * 外部事件回调
         */
        @Override
        public void sendExternalEvent(String event) {
            Log.d("RemoteService", "sendExternalEvent event: " + event);
            // Events arriving here and through RemoteManager.sendExternalEvent both end in
            // EventManager.onExternalEvent.
            EventManager.getInstance().onExternalEvent(event);
        }

        @Override
        public void setRemoteDebug(boolean remoteDebug) {
            // Affects every reader of DebugFlags.enabled in this process.
            DebugFlags.enabled = remoteDebug;
        }
    }

    @Override
    public void onCreate() {
        // Set before any bind can happen, since the binder methods read it.
        context = getApplicationContext();
        super.onCreate();
        Log.d("RemoteService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
