/*
 * Entry point for the remote process's modules, reached through a lazily built singleton.
 * onServiceCreate stores the context, restarts lock-screen notifications, and seeds MainManager's
 * context. It then builds the list of modules, some added only when the system supports them, and
 * attaches each one to the context in list order. The other calls forward keep-alive triggers to
 * RemoteObserver, send external events to EventManager, or set the debug flag.
 */
package com.obdaza.remote;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.guard.SystemUtils;

import app.background.BackgroundWhitelist;

import app.external.EventManager;

import debug.DebugFlags;

import app.garravex.GarraVexNotifyManager;

import app.preinstall.PrebuiltDataWriter;

import app.remote.LazySingleton;

import app.remote.RemoteContextListener;

import galretro.GalretroManager;

import java.util.ArrayList;
import java.util.List;

import jobs.Obdaza;
import jobs.InitializableService;

/**
 * 远程模块的主入口
 */
public class RemoteManager extends InitializableService implements app.remote.RemoteManager2 {
    /**
     * Filled by onServiceCreate, which only appends, so each run of it adds the modules again.
     */
    private final List<RemoteContextListener> services = new ArrayList<>();
    private static LazySingleton<app.remote.RemoteManager2, RemoteManager> singletonHolder;

    private Context context;

    public static RemoteManager getInstance() {
        // The holder is created on first use, and this check is not synchronized.
        if (singletonHolder == null) {
            singletonHolder = new LazySingleton<>(app.remote.RemoteManager2.class, app.remote.RemoteManager2.RemoteManagerImpl::new, () -> new RemoteManager());
        }
        return singletonHolder.get();
    }

    private RemoteManager() {

    }

    public void onKeepAliveTrigger(int type, int interval) {
        if (Obdaza.debug) {
            Log.d("RemoteManager", "onKeepAliveTrigger type: " + type + ", interval: " + interval);
        }
        RemoteObserver.getInstance().notifyAliveTrigger(type, interval);
    }

    public void onNotification(int type, String pkgName, String[] data) {
        // This only logs, and only when the debug flag is set.
        if (Obdaza.debug) {
            Log.d("RemoteManager", "onNotification pkgName: " + pkgName);
        }
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        this.context = context;

        // This restart happens before the module list is built and attached.
        com.transsion.lockscreen.noti.LockScreenNotifyManager.getInstance().onMainProcessReboot(this.context);

        /**
         * 分别记录不同Remote进程对象，分别进行初始化
         */
        MainManager.contextInit(this.context);
        // MainManager.contextInit has already run, so MainManager's observer calls have a context.
        services.add(BackgroundWhitelist.getInstance());
        services.add(PrebuiltDataWriter.getInstance(this.context));
        services.add(EventManager.getInstance());
        // EventManager reports to the background whitelist. This is wired before attachContext
        // runs below.
        EventManager.getInstance().setNotifier(BackgroundWhitelist.getInstance());

        // Optional modules join only when the system reports support for the feature.
        if (SystemUtils.isLockscreenNotifySupported()) {
            services.add(com.transsion.lockscreen.noti.LockScreenNotifyManager.getInstance());
        }
        if (SystemUtils.isLockscreenPopSupported()) {
            services.add(GarraVexNotifyManager.getInstance());
        }

        services.add(GalretroManager.getInstance());
        services.add(com.obdaza.external.aam.AamManager.getInstance(this.context));

        // 远程模块恢复工作
        for (RemoteContextListener service : services) {
            // Attaching runs only after every module is listed, in insertion order: whitelist,
            // prebuilt data, events, any optional lock-screen modules, and then the last two.
            service.attachContext(this.context);
        }
    }

    @Override
    public void onServiceDestory() {

    }

    @Override
    public void sendExternalEvent(String event) {
        if (Obdaza.debug) {
            Log.d("RemoteManager", "sendExternalEvent event: " + event);
        }
        EventManager.getInstance().onExternalEvent(event);
    }

    public void sunProcessIntent(Intent intent) {
        if (Obdaza.debug) {
            Log.d("RemoteManager", "sunProcessIntent event: " + intent);
        }
    }

    @Override
    public void setRemoteDebug(boolean enable) {
        // Sets a static flag read by everything in this process that checks DebugFlags.enabled.
        DebugFlags.enabled = enable;
    }
}
