/*
 * Keeps one MQTT client connected to the broker named in a GardeVanBean config and hands incoming
 * push messages to authorized packages as local broadcasts. reloadConfig or setGardeVanBean
 * installs the config and posts reconnect to a main-looper handler. reconnect calls connect only
 * when not connected, enabled and in state 0 or 3. connect builds the client once, wires its
 * callbacks and starts an asynchronous connect. Screen, network and idle broadcasts plus client
 * callbacks update the shared mqttState and schedule a 60-second ping loop or a delayed reconnect
 * message. Arriving JSON payloads are deduplicated by MqttMessageStore before dispatch.
 */
package mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.obdaza.cloudControl.gardevan.GardeVanBean;

import java.util.LinkedList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import net.garrobex.NetworkClient;
import app.store.FileStore;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.device.info.KeyUtil;

public class MqttManager {

    /**
     * When true, adds verbose Log.d output on connection, subscribe and message paths; errors and
     * several events are logged either way.
     */
    public static boolean debug = false;

    /**
     * Lazily created singleton, volatile so the double-checked read in getInstance sees a fully
     * constructed object.
     */
    private static volatile MqttManager instance;

    private final Context context;

    /**
     * Guards mqttClient, replacement of gardeVanBean and connectionLostTimes. Java monitors are
     * reentrant, so reconnect holding it while connect takes it again does not block.
     */
    private final Object lock = new Object();
    private MqttAndroidClient mqttClient;
    /**
     * Sliding window of elapsedRealtime stamps of recent connection losses, held at no more than
     * 10 entries; connectionLost uses it to detect rapid churn.
     */
    private final LinkedList<Long> connectionLostTimes = new LinkedList<>();
    /**
     * elapsedRealtime of the last detected churn burst; while it is under 30 minutes old the
     * handler skips reconnects. Zero means no burst yet.
     */
    private volatile long lastBreakTime;
    private volatile int mqttState = 0;//0:未连接 1:连接中 2:已连接 3:连接断开
    /**
     * Cleared by the tpms_mqtt_enable global setting or by a config whose mqttEnable is false;
     * reconnect does nothing while it is false.
     */
    private boolean mqttEnabled = true;

    /**
     * Counts connections completed while the screen is off; at 3 the handler stops reconnecting
     * until screen-on or leaving idle mode resets it.
     */
    private int screenOffReconnects = 0;
    private volatile boolean screenOff;

    /**
     * Runs reconnect attempts on the main looper; message 100 is removed and re-sent so bursts of
     * triggers collapse into one attempt.
     */
    private final ReconnectHandler handler;
    /**
     * Caps expired-token refresh requests at 3 until a successful connection resets it.
     */
    private int tokenUpdateCount = 0;

    public MqttManager(Context context) {
        this.context = context;

        // If the store cannot be constructed, messageStore stays null and handleMessage2
        // dispatches every message without deduplication.
        try {
            messageStore = new MqttMessageStore(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Initial screen state; the screen broadcasts keep it current afterwards.
        screenOff = !powerManager.isScreenOn();

        this.handler = new ReconnectHandler(Looper.getMainLooper());

        // Watches the global switch; a missing value reads as 1, meaning enabled. Disabling
        // disconnects at once, while re-enabling waits for the next reconnect trigger.
        this.context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("tpms_mqtt_enable"), false, new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        mqttEnabled = Settings.Global.getInt(MqttManager.this.context.getContentResolver(),
                                "tpms_mqtt_enable", 1) > 0;
                        if (!mqttEnabled) {
                            disconnect();
                        }
                    }
                });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("MqttService.pingSender");
        filter.addAction("gardevan_update");

        // The receiver is registered with LocalBroadcastManager; the MqttService.pingSender action
        // it handles is the one sent by pingTask.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        boolean isDozeMode = false;
                        boolean isNetAvailable = false;
                        // If the idle-mode or network query throws, the broadcast is dropped
                        // entirely.
                        try {
                            isDozeMode = powerManager.isDeviceIdleMode();
                            isNetAvailable = DeviceInfo.isNetworkAvailable(context);
                        } catch (Exception e) {
                            return;
                        }

                        if (debug) {
                            Log.d("MqttManager", "action = " + action + ", mqttState = " + mqttState +
                                    ", isDozeMode = " + isDozeMode +
                                    ", isNetConnected = " + isNetAvailable);
                        }

                        // Screen-on and connectivity changes schedule a reconnect 3 s later when
                        // not connected and the network is up. Removing any pending message 100
                        // first collapses bursts of broadcasts into one attempt.
                        if (Intent.ACTION_SCREEN_ON.equals(action) ||
                                ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                                screenOff = false;
                                screenOffReconnects = 0;
                            }
                            if (mqttState != 2 && isNetAvailable) {
                                handler.removeMessages(100);
                                handler.sendEmptyMessageDelayed(100, 3000L);
                            }
                        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            screenOff = true;
                        } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                            // Leaving idle mode resets the screen-off budget and schedules the
                            // same debounced reconnect; entering idle mode does nothing.
                            if (!isDozeMode) {
                                screenOffReconnects = 0;
                                if (mqttState != 2 && isNetAvailable) {
                                    handler.removeMessages(100);
                                    handler.sendEmptyMessageDelayed(100, 3000L);
                                }
                            }
                        } else if ("MqttService.pingSender".equals(action)) {
                            // Relays the ping tick to the client-specific action
                            // "MqttService.pingSender.<clientId>" only when connected and not
                            // dozing. Without a client id the state is set to 3, so the next
                            // trigger lets reconnect call connect.
                            if (!isDozeMode && mqttState == 2) {
                                String clientId = mqttClient != null ? mqttClient.getClientId() : null;
                                if (!TextUtils.isEmpty(clientId)) {
                                    LocalBroadcastManager.getInstance(context)
                                            .sendBroadcast(new Intent("MqttService.pingSender." + clientId));
                                } else {
                                    if (debug) {
                                        Log.d("MqttManager", "MqttService.pingSender clientId is null");
                                    }
                                    mqttState = 3;
                                }
                            }
                        } else if ("gardevan_update".equals(action)) {
                            reloadConfig();
                        }
                    }
                }, filter);
    }

    /**
     * Needs gardeVanBean with a non-null mid and token; connect checks the token before calling
     * this. Uses a smaller value while the device is interactive.
     */
    private MqttConnectOptions createConnectOptions() {
        // Clean session off keeps broker-side subscriptions across reconnects, and automatic
        // reconnect off leaves all retry scheduling to ReconnectHandler and connectionLost.
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setAutomaticReconnect(false);
        options.setConnectionTimeout(60);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isInteractive()) {
            options.setKeepAliveInterval(150);
        } else {
            options.setKeepAliveInterval(300);
        }
        options.setMaxInflight(10);
        // The username is mid, which connect also uses as the client id, and the token is the
        // password.
        options.setUserName(gardeVanBean.mid);
        options.setPassword(gardeVanBean.token.toCharArray());
        return options;
    }

    /**
     * Double-checked locking; the context passed by the first call is the one the singleton keeps.
     */
    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends a QoS 1, non-retained payload only while the client reports connected. It returns
     * false both when not connected and when publish throws, so callers cannot tell the two apart.
     */
    private boolean publish(String topic, String payload) {
        boolean ret = false;
        try {
            synchronized (lock) {
                if (mqttClient != null && mqttClient.isConnected()) {
                    MqttMessage message = new MqttMessage();
                    message.setQos(1);
                    message.setRetained(false);
                    message.setPayload(payload.getBytes());
                    mqttClient.publish(topic, message);
                    ret = true;
                }
            }
        } catch (MqttException e) {
            Log.e("MqttManager", "publish " + Log.getStackTraceString(e));
        }
        return ret;
    }

    /**
     * Finds the first beIds entry whose appId matches and delivers to the first of its appItems
     * that KeyUtil authorizes, as a "topic_message_arrived" local broadcast with package and
     * message extras. It returns after that first matching entry even if no item was authorized,
     * so later entries with the same appId are not consulted.
     */
    private void dispatchMessage(String appId, String message) {
        if (gardeVanBean == null || gardeVanBean.beIds == null)
            return;
        for (GardeVanBean.TpmsBean entry : gardeVanBean.beIds) {
            if (!TextUtils.equals(appId, entry.appId)) {
                continue;
            }
            if (entry.appItems == null) {
                continue;
            }
            for (final GardeVanBean.AppItem item : entry.appItems) {
                if (!KeyUtil.isPackageAuthorized(context, item.pkgName, item.secretKey)) {
                    continue;
                }
                Intent intent = new Intent("topic_message_arrived")
                        .putExtra("package", item.pkgName)
                        .putExtra("message", message);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Log.d("MqttManager", "sendMessageToTarget " + item.pkgName);
                return;
            }
            return;
        }
    }

    /**
     * handleMessage does not check the message's what value, so any message passes the network,
     * screen-off and break checks before calling reconnect.
     */
    private class ReconnectHandler extends Handler {
        public ReconnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Example: with the screen off and screenOffReconnects at 3, attempts stop until
            // ACTION_SCREEN_ON or leaving doze resets the counter to 0.
            if (!DeviceInfo.isNetworkValidated(context) ||
                    (screenOff && screenOffReconnects >= 3)) {
                if (debug) {
                    Log.d("MqttManager", "network invalid or screen off");
                }
                return;
            }

            // after a break, hold off reconnecting for 30 minutes
            if (lastBreakTime > 0) {
                long now = SystemClock.elapsedRealtime();
                // 30 * 60 * 1000 = 1,800,000 ms; a break recorded at 100,000 ms blocks attempts
                // until elapsedRealtime reaches 1,900,000.
                if ((now - lastBreakTime) < 30 * 60 * 1000) {
                    if (debug) {
                        Log.d("MqttManager", "mqtt is break");
                    }
                    return;
                }
            }
            reconnect();
        }
    }

    /**
     * Subscribes at QoS 1 to tpms/push/<appId>/<beId> for each entry whose isPushMerchant is the
     * string "1". Results are only logged, and messageArrived later takes beId back from the last
     * path segment.
     */
    private void subscribeTopics() {
        if (gardeVanBean == null || gardeVanBean.beIds == null)
            return;
        for (GardeVanBean.TpmsBean item : gardeVanBean.beIds) {
            if (!"1".equals(item.isPushMerchant)) {
                continue;
            }
            String topic = "tpms/push/" + item.appId + "/" + item.beId;
            if (debug) {
                Log.d("MqttManager", "subscribe topic = " + topic);
            }
            try {
                mqttClient.subscribe(topic,
                        1, null, new IMqttActionListener() {
                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                                Log.d("MqttManager", "subscribe onFailure e = " +
                                        (e != null ? e.getMessage() : "null"));
                            }

                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                if (debug) {
                                    Log.d("MqttManager", "subscribe onSuccess");
                                }
                            }
                        });
            } catch (MqttException e) {
                Log.e("MqttManager", "subscribe " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Fires an asynchronous MqttTokenRequest with reason "expired" using the TPMS_ID file store;
     * the result is only logged and no reconnect is scheduled here. The counter rises on the
     * calling thread, so at most three requests go out between successful connections.
     */
    private void updateToken() {
        if (tokenUpdateCount >= 3) {
            return;
        }
        tokenUpdateCount++;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileStore fileStore = new FileStore(context, "TPMS_ID");
                NetworkClient networkClient = new NetworkClient();
                Log.i("MqttManager", "updateMqttToken success = " + networkClient.sendRequest(
                        new MqttTokenRequest(context, gardeVanBean, fileStore, "expired")));
            }
        });
    }

    /**
     * Needs a token and a validated network. The client is created only on first use, from
     * mqttHost or a built-in default and with mid as client id; a later config therefore reuses
     * the existing client until disconnect sets it to null.
     */
    private void connect() {
        if (debug) {
            Log.d("MqttManager", "connect");
        }
        if (gardeVanBean == null || TextUtils.isEmpty(gardeVanBean.token)) {
            return;
        }

        if (!DeviceInfo.isNetworkValidated(context)) {
            return;
        }

        final String mid = gardeVanBean.mid;

        synchronized (lock) {
            if (mqttClient == null) {
                String serverUri = gardeVanBean.mqttHost;
                if (serverUri == null) {
                    serverUri = "ssl://broker.example:443";
                }

                mqttClient = new MqttAndroidClient(context, serverUri, gardeVanBean.mid, new MemoryPersistence());
                mqttClient.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        if (debug) {
                            Log.d("MqttManager", "messageArrived topic = " + topic +
                                    ", message = " + message.toString());

                        }

                        String msgId = "";
                        String appId = "";
                        String msg = "";
                        String applyDate = "";
                        try {
                            // optString turns missing fields into empty strings. A parse failure
                            // leaves all fields empty, so the check below ignores the message.
                            JSONObject jb = new JSONObject(message.toString());
                            msgId = jb.optString("messageId");
                            appId = jb.optString("appId");
                            msg = jb.optString("message");
                            applyDate = jb.optString("applyDate");
                        } catch (JSONException e) {
                            Log.e("MqttManager", "messageArrived e = " + e.getMessage());
                        }

                        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(msg)) {
                            return;
                        }

                        // The reply request is sent only when the QoS is positive.
                        if (message.getQos() > 0) {
                            // beId is the text after the last '/': for example,
                            // tpms/push/app1/be42 gives be42.
                            String beId = topic.substring(topic.lastIndexOf('/') + 1);
                            final MqttReplyRequest request = new MqttReplyRequest(
                                    context, beId, msgId, applyDate);
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkClient networkClient = new NetworkClient();
                                    Log.i("MqttManager", "MqttReplyRequest success = "
                                            + networkClient.sendRequest(request));
                                }
                            });
                        }

                        // "MQ" is the push type recorded by tracking and by the store.
                        handleMessage2(msgId, appId, msg, "MQ");
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        String reason = "null";
                        if (cause instanceof MqttException) {
                            reason = ((MqttException) cause).getReasonCode() + "";
                        } else if (cause != null) {
                            reason = cause.getMessage();
                        }
                        if (debug) {
                            Log.d("MqttManager", "connectionLost e = " + reason);
                        }
                        // State 3 lets the next reconnect call connect; stopping the ping loop
                        // avoids ticks with no connection.
                        mqttState = 3;

                        handler.removeCallbacks(pingTask);

                        synchronized (lock) {
                            long nowTime = SystemClock.elapsedRealtime();
                            connectionLostTimes.addLast(nowTime);
                            // Once the window holds 10 stamps, the newest is compared with the
                            // oldest, which is removed. For example, ten losses spanning 170,000
                            // ms are under 180,000 and count as a break. The break returns before
                            // any reconnect is scheduled, and the handler's 30-minute check then
                            // blocks other triggers.
                            if (connectionLostTimes.size() == 10) {
                                long pastTime = connectionLostTimes.removeFirst();
                                if ((nowTime - pastTime) < 3 * 60 * 1000) {//10 connection losses within 3 minutes
                                    Log.d("MqttManager", "connectionLost mqtt break");
                                    lastBreakTime = nowTime;
                                    AthenaDelegator.getInstance(context).trackMqttResult(mid,
                                            "connectionLost", "break");
                                    return;
                                }
                            }
                        }
                        // Schedules one reconnect 10 s later unless a debounced attempt is already
                        // pending.
                        if (!handler.hasMessages(100)) {
                            handler.sendEmptyMessageDelayed(100, 10000L);
                        }
                        AthenaDelegator.getInstance(context).trackMqttResult(mid,
                                "connectionLost", reason);
                    }

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        if (debug) {
                            Log.d("MqttManager", "connectComplete reconnect = " + reconnect);
                        }
                        AthenaDelegator.getInstance(context).trackMqttResult(mid, "success", "");

                        // Success resets the token-refresh budget; connections made while the
                        // screen is off count toward the limit of 3.
                        tokenUpdateCount = 0;
                        mqttState = 2;
                        if (screenOff) {
                            screenOffReconnects++;
                        }

                        // Removing first keeps a single pingTask chain running, with its first
                        // tick after 60 s.
                        handler.removeCallbacks(pingTask);
                        handler.postDelayed(pingTask, 60000L);
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        Log.d("MqttManager", "deliveryComplete");
                    }
                });
            }


            try {
                AthenaDelegator.getInstance(context).trackMqttRequest(mid);
                // State 1 is set before the asynchronous connect, so triggers arriving meanwhile
                // find state 1 and reconnect skips connect.
                mqttState = 1;
                mqttClient.connect(createConnectOptions(), null,
                        new IMqttActionListener() {
                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                mqttState = 3;
                                if (exception instanceof MqttException) {
                                    int reasonCode = ((MqttException) exception).getReasonCode();
                                    if (debug) {
                                        Log.d("MqttManager", "connect onFailure e = " + exception.getMessage() +
                                                ", reasonCode = " + reasonCode);
                                    }

                                    // Two reason codes are left out of failure tracking and
                                    // instead restore state 1 or 2, so reconnect does not start
                                    // another connect over them. Codes 4 and 5 request a fresh
                                    // token.
                                    if (reasonCode != 32110 && reasonCode != 32100) {
                                        AthenaDelegator.getInstance(context).trackMqttResult(mid, "failure",
                                                reasonCode + "-" + exception.getMessage());
                                    }

                                    if (reasonCode == 4 || reasonCode == 5) {
                                        updateToken();
                                    } else if (reasonCode == 32110) {
                                        mqttState = 1;
                                    } else if (reasonCode == 32100) {
                                        mqttState = 2;
                                    }
                                } else {
                                    if (debug) {
                                        Log.d("MqttManager", "connect onFailure e = " +
                                                (exception != null ? exception.getMessage() : "null"));
                                    }
                                    AthenaDelegator.getInstance(context).trackMqttResult(mid,
                                            "failure",
                                            (exception != null ? exception.getMessage() : "null"));

                                }
                            }

                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                // Subscribing waits for connect success because the subscribe
                                // calls need a live connection.
                                subscribeTopics();
                            }
                        });
            } catch (MqttException e) {
                mqttState = 3;
                Log.e("MqttManager", "connect " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Acts only when connected: it disconnects, releases the Android service resources and drops
     * the client, so the next connect builds a new one from the current config. Otherwise the
     * client and state are left unchanged.
     */
    private void disconnect() {
        Log.d("MqttManager", "disconnect");
        synchronized (lock) {
            if (mqttClient != null && mqttClient.isConnected()) {
                try {
                    mqttClient.disconnect();
                    mqttClient.unregisterResources();
                    mqttClient = null;
                    mqttState = 3;
                } catch (MqttException e) {
                    Log.d("MqttManager", "disconnect e = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Records receipt, then dispatches only messages the store accepts as new; a repeat of the
     * same appId and msgId is tracked as thrown instead.
     */
    public void handleMessage2(String msgId, String appId, String message, String pushType) {
        AthenaDelegator.getInstance(context).trackMqttReceive(msgId, appId, pushType);

        if (messageStore == null) {
            dispatchMessage(appId, message);
        } else {
            if (messageStore.saveMessage(msgId, appId, message, pushType)) {
                dispatchMessage(appId, message);
            } else {
                AthenaDelegator.getInstance(context).trackMqttThrow(msgId, appId, pushType);
            }
        }
    }

    private MqttMessageStore messageStore;

    /**
     * Runs on a background thread. The global setting short-circuits first; the saved TPMS_ID JSON
     * is then reread, and the bean's mqttEnable decides. reconnect is posted even when disabled,
     * where it simply returns, and expired stored messages are purged on each call.
     */
    public void reloadConfig() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mqttEnabled = Settings.Global.getInt(context.getContentResolver(),
                        "tpms_mqtt_enable", 1) > 0;
                if (!mqttEnabled) {
                    disconnect();
                    return;
                }

                synchronized (lock) {
                    FileStore fileStore = new FileStore(context, "TPMS_ID");
                    String jsonString = fileStore.read();
                    // An empty or missing file keeps the previous gardeVanBean.
                    if (!TextUtils.isEmpty(jsonString)) {
                        gardeVanBean = new Gson().fromJson(jsonString, GardeVanBean.class);
                    }

                }

                if (debug) {
                    Log.d("MqttManager", "init gardeVanBean = " + gardeVanBean);
                }

                // A null bean counts as disabled.
                mqttEnabled = gardeVanBean != null && gardeVanBean.mqttEnable;
                if (!mqttEnabled) {
                    disconnect();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reconnect();
                    }
                });

                if (messageStore != null) {
                    messageStore.deleteExpiredMessages();
                }
            }
        });
    }

    /**
     * Authorizes the caller by matching its package name and KeyUtil MD5 signature against the
     * first beIds entry with the same appId, then publishes to "<appId>/server/push". Failures
     * surface as IllegalStateException: -20 for no config, -21 for an unlisted caller, -23 when
     * publish did not happen. The method never returns false.
     */
    public boolean publishToTopic(String appId, String pkgName, String message)
            throws IllegalStateException {
        if (gardeVanBean == null || gardeVanBean.beIds == null)
            throw new IllegalStateException("-20");

        boolean isCallerWhiteList = false;

        String hashSecretKey = KeyUtil.getSignature(context, pkgName, "MD5");
        for (GardeVanBean.TpmsBean entry : gardeVanBean.beIds) {
            if (!TextUtils.equals(appId, entry.appId)) {
                continue;
            }
            if (entry.appItems == null) {
                continue;
            }
            for (final GardeVanBean.AppItem item : entry.appItems) {
                if (TextUtils.equals(item.pkgName, pkgName) &&
                        TextUtils.equals(item.secretKey, hashSecretKey)) {
                    isCallerWhiteList = true;
                    break;
                }
            }
            break;
        }
        if (!isCallerWhiteList) {
            throw new IllegalStateException("-21");
        }
        boolean ret = publish(appId + "/server/push", message);
        if (debug) {
            Log.d("MqttManager", "publishToTopic appId = " + appId + ", ret = " + ret);
        }
        if (!ret) {
            throw new IllegalStateException("-23");
        }
        return true;
    }

    /**
     * Shared entry for all triggers. It skips when already connected or disabled, and also in
     * states 1 and 2, so a connect in progress is not duplicated.
     */
    public void reconnect() {
        if (debug) {
            Log.d("MqttManager", "reconnect state = " + mqttState);
        }
        synchronized (lock) {
            if (mqttClient != null && mqttClient.isConnected()) {
                if (debug) {
                    Log.d("MqttManager", "mqtt already connected");
                }
                return;
            }
            if (!mqttEnabled) {
                return;
            }
            if (mqttState == 0 || mqttState == 3) {
                connect();
            }
        }
    }

    /**
     * Broadcasts the ping action every 60 s and reposts itself, so it runs until connectionLost or
     * connectComplete removes it.
     */
    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("MqttService.pingSender"));

            handler.postDelayed(pingTask, 60000L);
        }
    };

    /**
     * Parsed config with mid, token, mqttHost, mqttEnable and beIds with their appItems; it is
     * replaced under lock but read elsewhere without it.
     */
    private GardeVanBean gardeVanBean;

    /**
     * Installs a config supplied by the caller and posts reconnect; unlike reloadConfig, it leaves
     * mqttEnabled unchanged.
     */
    public void setGardeVanBean(GardeVanBean bean) {
        synchronized (this.lock) {
            this.gardeVanBean = bean;
        }

        if (debug) {
            Log.d("MqttManager", "setGardeVanBean gardeVanBean = " + gardeVanBean);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        });
    }

}
