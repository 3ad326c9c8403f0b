/*
 * Keeps the CMS configuration current by running a CmsConfigUpdateJob after service start and
 * again on retries. onServiceCreate registers a local receiver and posts MSG_RETRY for five
 * seconds later. The handler then hands the job to BackgroundExecutor if the network is up. The
 * receiver and handler share retryCount and lastRetryTime: a failure broadcast spends one retry
 * and posts MSG_RETRY again, while reconnecting after more than fifteen minutes refills the count
 * to three and runs the job at once.
 */
package cms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;

import jobs.Obdaza;
import jobs.InitializableService;

public class CmsConfigManager extends InitializableService {

    static String TAG = "CMSConfigManager";
    private static CmsConfigManager instance;
    private Context context;
    private ConnectivityReceiver connectivityReceiver;
    // 重试次数
    private int retryCount = 0;
    private long lastRetryTime = 0;
    private static final int MSG_RETRY = 10001;
    /**
     * Runs on the looper of the thread that builds this manager. Every MSG_RETRY is posted here,
     * so removeMessages can drop pending retries.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (Obdaza.debug) Log.d(TAG, "handleMessage msg.what: " + msg.what);
            switch (msg.what) {
                case MSG_RETRY:
                    // Drops any other queued retry, so failures posted close together lead to one
                    // run.
                    handler.removeMessages(MSG_RETRY);
                    if (DeviceInfo.isNetworkAvailable(context)) {
                        scheduleConfigJob(context);
                    }
                    break;
            }
        }
    };

    public static CmsConfigManager getInstance() {
        if (instance == null) {
            instance = new CmsConfigManager();
        }
        return instance;
    }

    private void startCmsConfigJob(Context context) {
        // Uses the application context, and the null listener means nothing is called back when
        // the job ends.
        new CmsConfigUpdateJob(null, context.getApplicationContext()).run2();
        if (Obdaza.debug)
            Log.d(TAG, "startCMSConfigJob, mRetryCount: " + retryCount);

    }

    private void scheduleConfigJob(Context context) {
        BackgroundExecutor.execute(() -> startCmsConfigJob(context));
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        if (Obdaza.debug) {
            Log.i(TAG, "onServiceCreate: CMSConfigManager");
        }
        // Releases a receiver left from an earlier create while the old context is still set,
        // since unregisterReceivers uses that context.
        unregisterReceivers();
        this.context = context;
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("local_cms_config_failed_action");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(connectivityReceiver, intentFilter);
        // 在这里调用调用接口，拉取信息
        handler.sendEmptyMessageDelayed(MSG_RETRY, 5000);
    }

    @Override
    public void onServiceDestory() {
        handler.removeCallbacksAndMessages(null);
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        // A null receiver means nothing is registered, so destroy before create, or a second
        // destroy, returns early.
        if (connectivityReceiver == null) return;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Last seen network state, so a reset needs an offline-to-online change rather than any
         * connectivity broadcast.
         */
        private boolean isConnect = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean current = DeviceInfo.isNetworkAvailable(context);
            if (Obdaza.debug)
                Log.d(TAG, "onReceive: " + intent + ", mRetryTime = " + lastRetryTime);

            switch (intent.getAction()) {
                case "local_cms_config_failed_action":
                    // retryCount starts at 0, so failures before the first reset are not retried.
                    // With the count at 3, a run of failures gets at most three more attempts,
                    // each five seconds after a failure.
                    if (retryCount > 0 && current) {
                        retryCount--;
                        handler.sendEmptyMessageDelayed(MSG_RETRY, 5000);
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    long currentTime = System.currentTimeMillis();
                    long duration = currentTime - lastRetryTime;
                    // 1000*60*15 is 900000 ms. Example: lastRetryTime 0 and going from offline to
                    // online resets the count, but a second reconnect ten minutes after that is
                    // skipped.
                    if (!isConnect && current && duration > 1000 * 60 * 15) {
                        // 距离上次retry超过15分钟，重置重试机制，并重试
                        lastRetryTime = currentTime;
                        retryCount = 3;
                        handler.removeMessages(MSG_RETRY);
                        scheduleConfigJob(context);
                    }
                    isConnect = current;
                    break;
            }
        }
    }
}
