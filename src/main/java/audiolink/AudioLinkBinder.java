/*
 * Keeps a set of ServiceBinder objects, keyed by package name, in step with a remote binder
 * configuration and with the screen state. init records the device class and the screen state,
 * watches the configuration content URI, and queues a load on a worker pool. Each load, whether
 * from init or from a configuration change, stops and removes every binder and then rebuilds the
 * map. After a rebuild, a non-empty map gets a screen-state receiver and its binders are started,
 * while an empty map drops the receiver. Screen-on starts every binder, and screen-off stops all
 * but those whose config sets screenOffBind. The map and flags are static and shared by the
 * main-thread callbacks and the pool threads.
 */
package audiolink;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.transsion.sdk.binder.receiver.ScreenStateReceiver;

import listener.ScreenStateListener;
import binder.BinderConfig;
import binder.BinderInfo;
import repository.BinderConfigLoader;
import repository.ProviderBinderConfigLoader;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioLinkBinder {

    /**
     * 所有的待启动binder
     */
    private static HashMap<String, ServiceBinder> binderMap = new HashMap<>();
    /**
     * Set by the first init call; later calls return early, so the observer is registered and the
     * first load queued only once.
     */
    private static boolean initialized = false;
    private static Application application;
    /**
     * Source of the BinderConfig read on each rebuild; a null result means no configuration was
     * obtained and triggers the low-RAM fallback.
     */
    private static BinderConfigLoader config = new ProviderBinderConfigLoader();
    private static ScreenStateReceiver screenStateReceiver;
    private static boolean receiverRegistered = false;
    /**
     * Read in init; decides whether a missing configuration falls back to the built-in default
     * binder.
     */
    private static boolean lowRamDevice = false;
    /**
     * Seeded from PowerManager in init, then updated by the screen listener; startAllBinders reads
     * it to choose which binders to start.
     */
    private static boolean screenOn = false;

    /**
     * Runs each load off the calling thread, so config queries and binder creation do not run on
     * the main looper that delivers observer callbacks.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    private static final ScreenStateListener screenListener = new ScreenStateListener() {
        // The flag is updated before starting or stopping because startAllBinders decides per
        // binder from it; on screen-on, binders that are already running ignore the repeated
        // start.
        @Override
        public void onScreenStateChange(boolean isScreenOn) {
            Log.v("AudioLinkBinder", "onScreenStateChange screenOn:" + isScreenOn);
            setScreenOn(isScreenOn);
            if (isScreenOn) {
                startBinders();
            } else {
                stopBinders();
            }
        }
    };

    /**
     * Callbacks arrive on the main looper and only queue a reload, so the clear and rebuild happen
     * on the executor.
     */
    private static final ContentObserver contentObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v("AudioLinkBinder", "ContentObserver onChange");
            reloadBinderData();
        }
    };

    private static void registerConfigObserver(Context context) {
        // Registered with notifyForDescendants false, so only changes reported for this exact URI
        // trigger a reload.
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://com.obdaza.cloudControl.RemoteConfigProvider/config/os_transsion_iotservice_binder"),
                false,
                contentObserver);
    }

    /**
     * 根据配置更新所有的binder
     */
    private static synchronized void updateBinders() {
        // Adds one binder per enabled BinderInfo, keyed by package name, so when two entries share
        // a package the first wins and the rest are logged and skipped. For example, entries A
        // enabled, B disabled, A enabled yield a single binder for A. A disabled or empty config
        // adds nothing; since each load clears the map first, the map then stays empty and the
        // receiver is unregistered below.
        Log.d("AudioLinkBinder", "checkBinder isScreenOn:" + screenOn);
        BinderConfig binderConfig = config.loadBinderConfig(application);
        Log.d("AudioLinkBinder", "checkBinder tpmsConfig:" + binderConfig);
        if (binderConfig != null) {
            if (binderConfig.enabled && binderConfig.binderInfos != null && !binderConfig.binderInfos.isEmpty()) {
                ServiceBinder tmpBinder;
                for (BinderInfo binderInfo : binderConfig.binderInfos) {
                    String packageName = binderInfo.packageName;
                    if (binderInfo.enabled) {
                        if (binderMap.containsKey(packageName)) {
                            Log.w("AudioLinkBinder", "checkBinder is already added  binder:" + packageName);
                        } else {
                            tmpBinder = new ServiceBinder(application, binderInfo);
                            Log.d("AudioLinkBinder", "checkBinder add new binder:" + packageName);
                            binderMap.put(packageName, tmpBinder);
                        }
                    }
                }
            } else {
                Log.e("AudioLinkBinder", "checkBinder disable all binder");
            }
        } else {
            //如果没有获取到云控，但是是低配机，那么直接使用默认服务
            if (lowRamDevice) {
                Log.d("AudioLinkBinder", "checkBinder isLowRamDevice user default config");
                ServiceBinder tmpBinder = createDefaultBinder();
                binderMap.put("com.transsion.audiosmartconnect", tmpBinder);
            } else {
                Log.w("AudioLinkBinder", "checkBinder Full Device,can not use default config");
            }
        }
        //创建完成后，按照亮灭屏条件启动binder
        if (!binderMap.isEmpty()) {
            // Registration comes before starting so later screen changes reach these binders; it
            // returns early when already registered, so repeated reloads do not register twice.
            registerScreenStateReceiver(application);
            startAllBinders();
        } else {
            //如果为空，那么取消注册广播即可
            Log.d("AudioLinkBinder", "checkBinder mBinderList is empty");
            unregisterScreenStateReceiver(application);
        }
    }

    /**
     * 清空所有的binder
     */
    private static synchronized void clearBinders() {
        // Stops every binder, screenOffBind ones included, then empties the map so the next update
        // recreates them from fresh config.
        Log.e("AudioLinkBinder", "clearBinder size:" + binderMap.size());
        if (!binderMap.isEmpty()) {
            for (ServiceBinder binder : binderMap.values()) {
                //清空binder时，直接alloff即可
                binder.stop();
            }
        }
        binderMap.clear();
    }

    private static ServiceBinder createDefaultBinder() {
        // Uses the interval and retry count defaults defined by ServiceBinder.
        BinderInfo binderInfo = new BinderInfo(true, "com.transsion.audiosmartconnect",
                "com.transsion.audiosmartconnect.service.AudioSmartConnectEnterService",
                ServiceBinder.defaultInterval, false, ServiceBinder.defaultRetryCount);
        return new ServiceBinder(application, binderInfo);
    }

    public static void init(Application app) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // This flag is read before the init guard, so it is refreshed even on repeated init calls.
        lowRamDevice = am.isLowRamDevice();
        Log.d("AudioLinkBinder", "init Application package:" + app.getPackageName() + ",isInit:" + initialized + ",isLowRamDevice:" + lowRamDevice);
        if (initialized) {
            Log.e("AudioLinkBinder", "sdk is already init ");
            return;
        }
        //标记开始初始化.
        initialized = true;
        application = app;
        //注册配置变化监听
        registerConfigObserver(app);
        // screenOn is read from the current power state here, then kept up to date by screen
        // broadcasts.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        setScreenOn(pm.isInteractive());
        Log.d("AudioLinkBinder", "init Application isScreen:" + screenOn);
        //初始化binder数据
        loadBinderData();
    }

    /**
     * Runs on the cached pool so a caller on the main thread returns at once. The clear comes
     * before the rebuild so that binders dropped from the config are stopped rather than left
     * running.
     */
    private static void loadBinderData() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AudioLinkBinder", "initBinderData isScreen:" + isScreenOn());
                //先销毁当前所有的binder
                clearBinderList();
                //再创建所有的binder
                refreshBinders();
            }
        });
    }

    /**
     * 注册屏幕亮暗屏广播
     */
    private static void registerScreenStateReceiver(Context application) {
        // The flag prevents double registration. The receiver is created lazily, and because
        // unregister nulls it, a new one is built on the next registration.
        Log.d("AudioLinkBinder", "registerScreenStateReceiver isRegistered:" + receiverRegistered);
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver(screenListener);
        }
        application.registerReceiver(screenStateReceiver, filter);
    }

    /**
     * 启动所有的binder
     */
    private static synchronized void startAllBinders() {
        // Binders stopped by screen-off are started again here; start does nothing for a binder
        // already running, so calling this after every rebuild and every screen-on has no effect
        // on running binders.
        Log.d("AudioLinkBinder", "startAllBinder mBinderMap size:" + binderMap.size());
        if (!binderMap.isEmpty()) {
            for (ServiceBinder binder : binderMap.values()) {
                //亮屏时全部启动，熄屏时只启动允许熄屏绑定的binder
                if (screenOn) {
                    binder.start();
                } else {
                    if (binder.getConfig().screenOffBind) {
                        binder.start();
                    }
                }
            }
        }
    }

    /**
     * 停止所有的binder
     */
    private static synchronized void stopAllBinders() {
        // Binders with screenOffBind stay bound through screen-off; only clearBinders stops them.
        Log.w("AudioLinkBinder", "stopAllBinder mBinderMap size:" + binderMap.size());
        if (!binderMap.isEmpty()) {
            for (ServiceBinder binder : binderMap.values()) {
                //如果不是熄屏绑定，那么执行stop，否则不处理
                if (!binder.getConfig().screenOffBind) {
                    binder.stop();
                }
            }
        }
    }

    private static void unregisterScreenStateReceiver(Context context) {
        // Unregisters only when a registration is recorded, and clears the flag first so a second
        // call does nothing.
        Log.w("AudioLinkBinder", "unregisterScreenStateReceiver isRegistered:" + receiverRegistered);
        if (receiverRegistered) {
            receiverRegistered = false;
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
            }
            screenStateReceiver = null;
        }
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    static void setScreenOn(boolean isScreenOn) {
        screenOn = isScreenOn;
    }

    /**
     * These package-level wrappers let the anonymous listener, the observer and the executor task
     * reach the private synchronized methods.
     */
    static void refreshBinders() {
        AudioLinkBinder.updateBinders();
    }

    static void clearBinderList() {
        AudioLinkBinder.clearBinders();
    }

    static void reloadBinderData() {
        AudioLinkBinder.loadBinderData();
    }

    static void startBinders() {
        AudioLinkBinder.startAllBinders();
    }

    static void stopBinders() {
        AudioLinkBinder.stopAllBinders();
    }
}
