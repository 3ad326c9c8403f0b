/*
 * Bound service whose binder carries IMainService calls from other processes into this one.
 * Whitelist updates go to TpmsService, and settings-observer registration and removal go to
 * ExternalMainManager. Each binder keeps no state of its own and uses the service's application
 * context.
 */
package com.obdaza.remote;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import app.external.ExternalMainManager;

import app.keepalive2.TpmsService;

public class MainService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh stub, but every stub forwards to the same singletons.
        return new MainServiceBinder();
    }

    private class MainServiceBinder extends IMainService.MainServiceStub {

        @Override
        public void setTargetLaunchApps(String pkgName, String value) {
            Log.d("MainService", "setTargetLaunchApps, value: " + value);
            TpmsService.getInstance().updateWhitelist(pkgName, value);
        }

        @Override
        public void registerContentObserver(Uri uri) {
            Log.d("MainService", "registerContentObserver uri: " + uri);
            // Binder calls arrive on binder threads, so ExternalMainManager may be entered off the
            // main thread.
            ExternalMainManager.getInstance().registerSettingsObserver(MainService.this.getApplicationContext(), uri);
        }

        @Override
        public void unregisterContentObserver() {
            Log.d("MainService", "unregisterContentObserver");
            ExternalMainManager.getInstance().unregisterSettingsObserver(MainService.this.getApplicationContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
