/*
 * Keeps a bind to one remote service, named by a BinderInfo, alive by retrying with delays on its
 * own handler thread. start resets the counters, starts a HandlerThread and posts an immediate
 * connect; connect binds with an explicit component intent. A failed bind, a thrown error, a lost
 * connection or a dead binding each schedule another connect after interval. Three counters
 * (connect attempts, disconnects and binding deaths) share one cap: once the largest exceeds
 * maxRetryCount, the binder stops itself. stop clears the started flag, unbinds and tears down the
 * thread, and every scheduling path checks that flag first, so callbacks arriving after stop
 * schedule nothing.
 */
package audiolink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import binder.BinderInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceBinder {

    private BinderInfo config;

    private Context context;
    private Intent bindIntent;

    /**
     * In milliseconds; also the lower bound applied to each configured interval.
     */
    public static long defaultInterval = 30 * 1000;
    public static int defaultRetryCount = 10;
    //如果interval传递的值小于此时间，那么使用此时间生效
    private long interval;
    private int bindingFlags = Context.BIND_AUTO_CREATE;
    /**
     * Checked together against config.maxRetryCount and reset to zero only by start, through
     * resetSchedule.
     */
    private int connectTimes;
    private int disconnectTimes;
    private int dieTimes;
    private int restartCount = 0;

    /**
     * Gates all scheduling and the undoing of a bind that completes after stop; compareAndSet in
     * start and stop makes each a one-time transition.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private Handler scheduleHandler;
    private HandlerThread handlerThread;
    private IBinder serviceBinder;

    public ServiceBinder(Context context, BinderInfo binderInfo) {
        this.context = context;
        this.config = binderInfo;
        // Example: a configured interval of 5000 ms is raised to 30000 ms below, while 60000 ms is
        // kept as is.
        this.interval = config.interval;
        // An explicit component, so the bind targets exactly config.packageName and
        // config.serviceName.
        ComponentName cn = new ComponentName(this.config.packageName, this.config.serviceName);
        bindIntent = new Intent();
        bindIntent.setComponent(cn);
        //间隔不小于默认的30秒
        if (interval < defaultInterval)
            interval = defaultInterval;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding cannot be reused, so it is unbound before a fresh bind is scheduled;
            // unbind errors are only logged.
            dieTimes++;
            Log.w("AudioLinkServiceBinder", "onBindingDied" + name);
            try {
                context.unbindService(this);
            } catch (Exception e) {
                Log.w("AudioLinkServiceBinder", "unbindService error: " + e.toString());
            }
            scheduleConnect(interval);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The counters are not reset on connection, so retries used before a connection still
            // count toward the cap.
            Log.i("AudioLinkServiceBinder", "onServiceConnected" + " componentName" + name + ",thread:" + Thread.currentThread().getName());
            serviceBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Counts toward the retry cap; unlike onBindingDied, the connection is not unbound
            // here before the reconnect is scheduled.
            Log.w("AudioLinkServiceBinder", "onServiceDisconnected " + name);
            disconnectTimes++;
            // Scheduling a try to bind, may be we can reconnect the service soon.
            scheduleConnect(interval);
        }
    };

    /**
     * 绑定服务
     */
    private boolean bindService() {
        // On Android R and newer the bind is made for the calling process's user. A false result
        // still leaves the connection registered, so it is unbound, and any exception yields
        // false. On older versions only SecurityException is caught here; other exceptions reach
        // the handler in connect.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                result = context.bindServiceAsUser(bindIntent, serviceConnection, bindingFlags | Context.BIND_AUTO_CREATE, Process.myUserHandle());
                if (!result) {
                    context.unbindService(serviceConnection);
                }
            } catch (Exception e) {
                Log.w("AudioLinkServiceBinder", "bindService fail :" + e.toString());
            }
        } else {
            try {
                result = context.bindService(bindIntent, serviceConnection, bindingFlags | Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w("AudioLinkServiceBinder", "bindService fail :" + e.toString());
                context.unbindService(serviceConnection);
            }
        }
        return result;
    }

    private final Runnable connectRunnable = () -> connect();

    private void connect() {
        // Example with maxRetryCount 10: the check passes while connectTimes is 0 through 10, so
        // up to 11 binds are attempted, and the next run sees 11 > 10 and stops.
        long delayMills = interval;
        try {
            if (Math.max(Math.max(connectTimes, dieTimes), disconnectTimes) > config.maxRetryCount) {
                Log.e("AudioLinkServiceBinder", "mConnectRunnable.run(),mConnectTimes is maxRetryCount" + ":" + config.maxRetryCount);
                stop();
                return;
            }
            connectTimes += 1;
            Log.d("AudioLinkServiceBinder", "mConnectRunnable.run(), mConnectTimes:" + connectTimes +
                    ",mDisconnectTimes:" + disconnectTimes + ",mDieTimes:" + dieTimes);
            // Adds the caller's package name as the bind_source extra on every attempt.
            bindIntent.putExtra("bind_source", context.getPackageName());
            boolean result = bindService();
            Log.w("AudioLinkServiceBinder", "bindService result :" + result);
            // If stop ran while this bind was in progress, the new bind is undone here, since stop
            // has already unbound and a later stop call would find started false and do nothing.
            if (result && !started.get()) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                    Log.w("AudioLinkServiceBinder", "unbindService error: " + e.toString());
                }
                return;
            }
            // A successful bind schedules nothing; further retries come only from the connection
            // callbacks.
            if (!result) {
                Log.w("AudioLinkServiceBinder", "Failed to connect remote service" + ":" + bindIntent);
                //再一次调度当前绑定此时
                scheduleConnect(delayMills);
            }
        } catch (Exception e) {
            Log.w("AudioLinkServiceBinder", "Failed to connect remote service " + e);
            scheduleConnect(delayMills);
        }
    }

    /**
     * 初始化调度时间
     */
    private void resetSchedule() {
        // A new HandlerThread is created on every start because stop quits the previous one;
        // getLooper blocks until the thread's looper is ready, so the handler can be built right
        // after the thread starts.
        connectTimes = 0;
        disconnectTimes = 0;
        dieTimes = 0;
        //创建线程并开启
        handlerThread = new HandlerThread("AudioLinkBinder") {
            @Override
            public void run() {
                super.run();
                Log.d("AudioLinkServiceBinder", "run AudioLinkBinder");
            }

            @Override
            public synchronized void start() {
                super.start();
                Log.i("AudioLinkServiceBinder", "start AudioLinkBinder");
            }
        };
        handlerThread.start();
        scheduleHandler = new Handler(handlerThread.getLooper());
        Log.d("AudioLinkServiceBinder", "resetSchedule");
    }

    private void scheduleConnect(long paramLong) {
        Log.d("AudioLinkServiceBinder", "schedule,  mStarted:" + started.get() + ",delay:" + paramLong
                + ",name:" + Thread.currentThread().getName());
        // Reads the field once so the null check and the post use the same handler.
        Handler handler = scheduleHandler;
        if (started.get() && handler != null) {
            // The cap is checked here as well, so a callback after the limit stops the binder
            // without running another connect.
            if (Math.max(Math.max(connectTimes, dieTimes), disconnectTimes) > config.maxRetryCount) {
                Log.e("AudioLinkServiceBinder", "mConnectRunnable.run(),mConnectTimes is maxRetryCount" + ":" + config.maxRetryCount);
                stop();
                return;
            }
            // At most one connect is pending at a time; a request made while one is already queued
            // is dropped, and the queued one keeps its original delay.
            if (!handler.hasCallbacks(connectRunnable)) {
                Log.d("AudioLinkServiceBinder", "schedule,  mHandler.postDelayed success");
                handler.postDelayed(connectRunnable, paramLong);
            }
        }
    }

    public BinderInfo getConfig() {
        return config;
    }

    public void start() {
        if (started.compareAndSet(false, true)) {
            resetSchedule();
            // A delay of -1 makes the first connect due at once on the new thread.
            scheduleConnect(-1);
            Log.d("AudioLinkServiceBinder", "start" + " success" + "," + "name" + ":"
                    + Thread.currentThread().getName());
        } else {
            Log.w("AudioLinkServiceBinder", "start" + " fail" + " " + "is already started");
        }
    }

    public void stop() {
        Log.w("AudioLinkServiceBinder", "stop");
        // Only the first stop after a start does the teardown; later calls only log. quitSafely
        // lets messages already due finish, and removeCallbacks drops any pending delayed connect.
        if (started.compareAndSet(true, false)) {
            try {
                context.unbindService(serviceConnection);
                Log.w("AudioLinkServiceBinder", "stop unbindService complete");
            } catch (Exception e) {
                Log.w("AudioLinkServiceBinder", "stop unbindService error:" + e);
            }
            if (handlerThread != null) {
                handlerThread.quitSafely();
            }
            handlerThread = null;

            if (scheduleHandler != null) {
                scheduleHandler.removeCallbacks(connectRunnable);
            }
            scheduleHandler = null;
            Log.d("AudioLinkServiceBinder", "stop success" +
                    " unbindService " + "");
        } else {
            Log.w("AudioLinkServiceBinder", "stop" + " fail" + " no service bind");
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AudioLinkServiceBinder{");
        sb.append("packageName='").append(config.packageName).append('\'');
        sb.append(", serviceName='").append(config.serviceName).append('\'');
        sb.append(", interval=").append(interval);
        sb.append(", bindingFlags=").append(bindingFlags);
        sb.append(", mConnectTimes=").append(connectTimes);
        sb.append(", mDisconnectTimes=").append(disconnectTimes);
        sb.append(", mDieTimes=").append(dieTimes);
        sb.append(", screenOffBind=").append(config.screenOffBind);
        sb.append(", maxRetryCount=").append(config.maxRetryCount);
        sb.append('}');
        return sb.toString();
    }
}
