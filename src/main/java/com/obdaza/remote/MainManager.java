/*
 * In-process implementation of the main-manager calls, reached through a lazily created singleton.
 * Observer registration and removal go to ExternalMainManager with the application context stored
 * by contextInit. Whitelist updates go to TpmsService. contextInit must run before either observer
 * call, otherwise those calls pass a null context.
 */
package com.obdaza.remote;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.external.ExternalMainManager;

import app.keepalive2.TpmsService;

import app.remote.LazySingleton;

public class MainManager implements app.remote.MainManager {
    private static Context appContext;
    private static LazySingleton<app.remote.MainManager, MainManager> singletonHolder;

    private MainManager() {

    }

    public static void contextInit(Context context) {
        // Only the application context is kept, so no activity or service is held by this static
        // field.
        appContext = context.getApplicationContext();
    }

    public static MainManager getInstance() {
        // The holder is created on first use, and this check is not synchronized.
        if (singletonHolder == null) {
            singletonHolder = new LazySingleton<>(app.remote.MainManager.class, app.remote.MainManager.MainManagerImpl::new, () -> new MainManager());
        }
        return singletonHolder.get();
    }

    @Override
    public void registerContentObserver(Uri uri) {
        Log.d("MainManager", "registerContentObserver uri: " + uri);
        ExternalMainManager.getInstance().registerSettingsObserver(appContext, uri);
    }

    @Override
    public void setTargetLaunchApps(String pkgName, String mPackageNames) {
        Log.d("MainManager", "setTargetLaunchApps");
        TpmsService.getInstance().updateWhitelist(pkgName, mPackageNames);
    }

    @Override
    public void unregisterContentObserver() {
        Log.d("MainManager", "unregisterContentObserver");
        ExternalMainManager.getInstance().unregisterSettingsObserver(appContext);
    }
}
