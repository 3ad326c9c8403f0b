/*
 * Keeps this process's API publisher stub registered with a remote subscribe bus server, and
 * unregisters it when it is not wanted. registerRemoteSubscribeStub creates or updates an inner
 * APIPublisherRegister. When a local subscription exists or the process has the APPService
 * channel, it starts a retry loop on a private handler thread, and it always asks for a screen
 * on/off receiver to be registered. Screen-on re-registers through the OxygenBusUtils work thread
 * if a local subscription exists. Screen-off schedules an unregistration five seconds later, which
 * a following screen-on with a local subscription cancels. The retry counter and retry runnable
 * live in the outer singleton and are driven by the inner class.
 */
package com.transsion.kolun.oxygenbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ProcessInfo;
import com.transsion.apiinvoke.ipc.RemoteApiPublisherStub;
import com.transsion.apiinvoke.subscribe.SubscribeManager;
import com.transsion.kolun.oxygenbus.common.BReceiverHandler;
import com.transsion.kolun.oxygenbus.common.OxygenBusUtils;

public class ApiPublisherConnection {
    private static final String TAG = "ApiPublisherConnection";
    /**
     * Milliseconds between registration retries, and also the delay before a screen-off
     * unregistration.
     */
    private static final int CONNECTION_DURING = 5000;
    /**
     * Because the loop stops only when currentTimes > 30, at most 31 attempts run, separated by 30
     * waits of 5 s, about 150 s in all.
     */
    private static final int MAX_RETRY_TIMES = 30;

    /**
     * Null until the first registerRemoteSubscribeStub and again after
     * unRegisterRemoteSubscribeStub; both check methods do nothing while it is null.
     */
    private APIPublisherRegister publisherRegister = null;
    /**
     * Bound to the ApiInvoke HandlerThread. The retry loop and cancelRetryLoop run only here, so
     * currentTimes and mRetryRunning are changed from this one thread.
     */
    private final Handler sWorkHandler;

    /**
     * Belongs to the connection, not the register object. It is reset to 0 on success, timeout or
     * unregistration.
     */
    private int currentTimes = 0;

    /**
     * Reused until unregistration, so that removeCallbacks can cancel a queued retry.
     */
    private Runnable mRetryRunning;

    /**
     * Makes a single registration attempt with no retry, and only if a register exists and is not
     * already registered.
     */
    private void checkPublisherRegisterState() {
        if (publisherRegister == null) {
            return;
        }
        if (!publisherRegister.isRemoteRegistered()) {
            ApiInvokeLog.logInfo(TAG, "checkPublisherRegisterState call");
            publisherRegister.registerRemoteSubscribe();
        }
    }

    /**
     * Acts only after a successful registration. If the remote call throws, remoteRegistered stays
     * true, because it is cleared only after that call returns.
     */
    private void checkPublisherUnRegisterState() {
        if (publisherRegister == null) {
            return;
        }
        if (publisherRegister.isRemoteRegistered()) {
            ApiInvokeLog.logWarning(TAG, "checkPublisherUnRegisterState called");
            try {
                publisherRegister.unRegisterRemoteSubscribeStub();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribe finish");
        }
    }

    /**
     * Holder idiom: the instance, with its HandlerThread and receiver, is created on the first
     * getInstance call.
     */
    private static class ApiPublisherConnectionHolder {
        private static volatile ApiPublisherConnection INSTANCE = new ApiPublisherConnection();
    }

    public static final ApiPublisherConnection getInstance() {
        return ApiPublisherConnectionHolder.INSTANCE;
    }

    /**
     * The decision is posted to the work thread so each remove-then-post pair runs in order there.
     * The two runnables are final fields, so each remove targets the same object that was posted.
     */
    public void onSubscribeChange(boolean hasLocalPublish) {
        ApiInvokeLog.logInfo(TAG, "onSubscribeChange register = " + hasLocalPublish);
        OxygenBusUtils.postWorkRunnable(() -> {
            if (hasLocalPublish) {
                if (SubscribeManager.hasLocalSubscribe()) {
                    OxygenBusUtils.removeWorkRunnable(getInstance().unRegisterRemoteRunnable);
                    OxygenBusUtils.postWorkRunnable(getInstance().registerRemoteRunnable);
                }
            } else {
                OxygenBusUtils.removeWorkRunnable(getInstance().registerRemoteRunnable);
                OxygenBusUtils.postWorkRunnable(getInstance().unRegisterRemoteRunnable, CONNECTION_DURING);
            }
        });
    }

    /**
     * A repeated call keeps the existing register and its stub and only replaces processInfo and
     * channelName. processInfo must be non-null, because containChannel is called on it.
     */
    public void registerRemoteSubscribeStub(Context context, ProcessInfo processInfo, String channelName) {
        if (this.publisherRegister == null) {
            this.publisherRegister = new APIPublisherRegister(context, processInfo, channelName);
        } else {
            publisherRegister.updateProcessInfo(processInfo, channelName);
        }

        boolean hasLocalPublish = SubscribeManager.hasLocalSubscribe();
        if (hasLocalPublish || processInfo.containChannel("APPService")) {
            // The loop runs on sWorkHandler, not the caller's thread, because each attempt sleeps
            // 20 ms and a failed attempt reschedules itself 5 s later.
            sWorkHandler.post(this.publisherRegister::loopRegisterRemoteSubscribeStub);
        }
        mActionReceiver.checkRegister(context, true);
        ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub process " + processInfo + " hasLocalPublish " + hasLocalPublish);
    }

    /**
     * cancelRetryLoop is posted so that retry state changes only on the ApiInvoke thread. The
     * remote unregistration itself runs on the caller's thread, and the register is dropped even
     * if that call throws.
     */
    public void unRegisterRemoteSubscribeStub(Context context, ProcessInfo processInfo, String channelName) {
        if (this.publisherRegister != null) {
            sWorkHandler.post(this::cancelRetryLoop);
            try {
                this.publisherRegister.unRegisterRemoteSubscribeStub();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            this.publisherRegister = null;
        }
        ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribe processInfo " + processInfo + " channelName " + channelName);
        mActionReceiver.checkRegister(context, false);
    }

    /**
     * Removes any queued retry and resets the counter, so a later registration starts with a fresh
     * budget of 31 attempts.
     */
    private void cancelRetryLoop() {
        if (mRetryRunning != null) {
            sWorkHandler.removeCallbacks(mRetryRunning);
            mRetryRunning = null;
        }
        currentTimes = 0;
    }

    private final Runnable registerRemoteRunnable = () -> {
        checkPublisherRegisterState();
    };

    private final Runnable unRegisterRemoteRunnable = () -> {
        checkPublisherUnRegisterState();
    };

    /**
     * The thread must be started before the handler is built, because getLooper waits for a
     * running thread's looper.
     */
    private ApiPublisherConnection() {
        HandlerThread thread = new HandlerThread("ApiInvoke");
        thread.start();
        sWorkHandler = new Handler(thread.getLooper());
        mActionReceiver = new ScreenActionReceiver();
    }

    /**
     * 检测注册发布器
     */
    private class APIPublisherRegister {
        private Context context;
        private ProcessInfo processInfo;
        private String channelName;

        private RemoteApiPublisherStub publisherStub;

        /**
         * Set true only after registerSubscribeManager returns. Unregistration clears it,
         * including when the server or process name is missing, so a later check will try to
         * register again.
         */
        private boolean remoteRegistered = false;

        private boolean isRemoteRegistered() {
            return remoteRegistered;
        }

        /**
         * Each call spends one attempt: the counter goes from 0 to 1 on the first try. After the
         * 31st failure, the next scheduled call sees 31 > 30, resets the counter to 0 and stops.
         * Success also resets the counter and drops any queued retry.
         */
        private void loopRegisterRemoteSubscribeStub() {
            if (currentTimes > MAX_RETRY_TIMES) {
                if (mRetryRunning != null && sWorkHandler != null) {
                    sWorkHandler.removeCallbacks(mRetryRunning);
                }
                currentTimes = 0;
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub timeOut ");
                return;
            } else {
                currentTimes++;
            }
            boolean isSuccess = registerRemoteSubscribe();
            ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub currentTimes " + currentTimes + " success " + isSuccess);
            if (isSuccess) {
                if (mRetryRunning != null && sWorkHandler != null) {
                    sWorkHandler.removeCallbacks(mRetryRunning);
                }
                currentTimes = 0;
            } else {
                // Created once and reused, so that removeCallbacks matches the queued copy.
                if (mRetryRunning == null) {
                    mRetryRunning = () -> {
                        loopRegisterRemoteSubscribeStub();
                    };
                }
                if (sWorkHandler != null) {
                    // Removing first ensures at most one retry is pending at a time.
                    sWorkHandler.removeCallbacks(mRetryRunning);
                    sWorkHandler.postDelayed(mRetryRunning, CONNECTION_DURING);
                }
            }
        }

        /**
         * Returns false without touching remoteRegistered when the bus server is unavailable or
         * the process name is empty. Otherwise it registers the stub under processInfo.toString()
         * and channelName.
         */
        private boolean registerRemoteSubscribe() {
            ISubscribeBusServer subscribeServer = OxygenBusService.getSubscribeServer(context);
            if (subscribeServer == null) {
                ApiInvokeLog.logInfo(TAG, "registerRemoteSubscribeStub == null");
                return false;
            }
            if (this.processInfo == null || TextUtils.isEmpty(this.processInfo.process())) {
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub processName == NULL");
                return false;
            }
            String process = this.processInfo.toString();
            try {
                // The constructor already creates a stub, so the same stub is normally reused
                // across retries.
                if (publisherStub == null) {
                    publisherStub = new RemoteApiPublisherStub();
                }
                subscribeServer.registerSubscribeManager(process, this.channelName, publisherStub);
                try {
                    // An interrupt during this pause is ignored, and the attempt still counts as a
                    // success.
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
                remoteRegistered = true;
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub success " + process + " >> " + this.channelName);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }

        private void unRegisterRemoteSubscribeStub() throws RemoteException {
            ISubscribeBusServer subscribeServer = OxygenBusService.getSubscribeServer(context);
            if (subscribeServer == null) {
                ApiInvokeLog.logInfo(TAG, "registerRemoteSubscribeStub == NULL");
                remoteRegistered = false;
                return;
            }
            if (this.processInfo == null || TextUtils.isEmpty(this.processInfo.process())) {
                ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribeStub processName == NULL");
                remoteRegistered = false;
                return;
            }
            // A null or empty channel falls back to the process name, and the field keeps that
            // value for later calls.
            if (this.channelName == null || "".equals(this.channelName)) {
                this.channelName = this.processInfo.process();
            }
            String process = this.processInfo.toString();
            ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribeStub processInfo = " + processInfo);
            subscribeServer.unRegisterSubscribeManager(process, this.channelName);

            remoteRegistered = false;
        }

        private void updateProcessInfo(ProcessInfo processInfo, String channelName) {
            this.processInfo = processInfo;
            this.channelName = channelName;
        }

        /**
         * 构造函数
         */
        private APIPublisherRegister(Context context, ProcessInfo processInfo, String channelName) {
            this.context = context;
            updateProcessInfo(processInfo, channelName);
            this.publisherStub = new RemoteApiPublisherStub();
        }
    }

    /**
     * Turns screen-on and screen-off broadcasts into onSubscribeChange(true) and
     * onSubscribeChange(false). isRegistered makes repeated register or unregister requests
     * no-ops.
     */
    private static class ScreenActionReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        public void checkRegister(Context context, boolean register) {
            if (register) {
                if (isRegistered) {
                    return;
                }
                // From TIRAMISU onward, the overload that takes an export flag is used, marking
                // the receiver exported. On both paths, onReceive runs on BReceiverHandler's work
                // handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, getIntentFilter(), null, BReceiverHandler.getWorkHandler(), Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(this, getIntentFilter(), null, BReceiverHandler.getWorkHandler());
                }
                isRegistered = true;
                ApiInvokeLog.logInfo(TAG, "checkRegister registerReceiver success");
            } else {
                if (!isRegistered) {
                    return;
                }
                context.unregisterReceiver(this);
                isRegistered = false;
                ApiInvokeLog.logInfo(TAG, "checkRegister unregisterReceiver success");
            }
        }

        protected IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ApiPublisherConnection.getInstance().onSubscribeChange(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ApiPublisherConnection.getInstance().onSubscribeChange(false);
            }
        }
    }

    /**
     * One receiver per connection. It is registered on the first registerRemoteSubscribeStub and
     * removed on unRegisterRemoteSubscribeStub.
     */
    private final ScreenActionReceiver mActionReceiver;
}
