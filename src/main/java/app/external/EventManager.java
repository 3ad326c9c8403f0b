package app.external;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.AbstractConfig;
import com.obdaza.cloudControl.MultiSharedService;

import app.athena.AthenaDelegator;
import app.athena.StatsManager;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.device.info.KeyUtil;
import app.event.ApiEvent;
import control.BackgroundController;
import control.KeepAliveListener;
import debug.DebugFlags;
import app.remote.MainManager;
import app.remote.RemoteContextListener;
import app.remote.RemoteObserver;
import jobs.BuildInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager extends RemoteContextListener {

    private static final String LOG_TAG = "TPMS_EVENT";

    private Context context;
    private RuleConfig config;
    private SettingsObserver settingsObserver = new SettingsObserver(new Handler(Looper.getMainLooper()));
    public ArrayList<PriorityItem> rebootDelays = new ArrayList<>();
    private Messenger serviceMessenger;
    private BackgroundController notifier;
    private SystemEventReceiver receiver;
    private static EventManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            if (DebugFlags.enabled) {
                Log.d(LOG_TAG, "MultiSharedService onServiceConnected");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    serviceMessenger = new Messenger(service);
                    while (pendingTasks.size() > 0) {
                        Runnable task = pendingTasks.get(0);
                        task.run();
                        pendingTasks.remove(task);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DebugFlags.enabled) {
                Log.d(LOG_TAG, "MultiSharedService onServiceDisconnected");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    serviceMessenger = null;
                }
            });
        }
    };

    public static class PriorityItem extends EventRule {
        int startTime;
        int endTime;

        public PriorityItem(String packageName, String apiName, String eventName, String signature, int startTime, int endTime) {
            super(packageName, apiName, eventName, signature);
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    private static class TodoItem extends EventRule {
        int priority;

        public TodoItem(String packageName, String apiName, String eventName, String signature, int priority) {
            super(packageName, apiName, eventName, signature);
            this.priority = priority;
        }

        public void applyTodo(Context context, Map<String, PackageSubscriptions> subscriptions) {
            if (!verifySignature(context)) {
                return;
            }
            if (!"subscribeEvent".equals(apiName)) {
                return;
            }
            Event event = new Event(eventName, 2, true, priority);
            PackageSubscriptions appEvents = subscriptions.get(packageName);
            if (appEvents == null) {
                return;
            } else if (appEvents.addEventItem(event)) {
                AthenaDelegator.getInstance(context).trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", eventName, 1,
                        "re", "2.13");
            } else {
                AthenaDelegator.getInstance(context).trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", eventName, -999,
                        "re", "2.13");
            }
        }
    }

    static class EventRule {
        String packageName;
        String apiName;
        String eventName;
        String signature;

        public EventRule(String packageName, String apiName, String eventName, String signature) {
            this.packageName = packageName;
            this.apiName = apiName;
            this.eventName = eventName;
            this.signature = signature;
        }

        boolean matches(Context context, String packageName, String api, String eventName) {
            return packageName.equals(this.packageName) && verifySignature(context) && api.equals(this.apiName) && (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(this.eventName) || eventName.equals(this.eventName));
        }

        boolean verifySignature(Context context) {
            String string;
            try {
                string = KeyUtil.getPackageSignature(context, packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return string.equals(this.signature.replaceAll(" ", ""));
        }

        boolean applyBlacklist(Context context, Map<String, PackageSubscriptions> subscriptions) {
            if (!verifySignature(context)) {
                return false;
            }
            if (!"subscribeEvent".equals(apiName)) {
                return false;
            }
            PackageSubscriptions appEvents = subscriptions.get(packageName);
            if (appEvents == null) {
                return false;
            } else if (TextUtils.isEmpty(eventName)) {
                subscriptions.remove(packageName);
                return true;
            } else {
                Event event = new Event(eventName, 2, true);
                String eventKey = event.getEventType();
                appEvents.removeByKey(eventKey);
                return true;
            }
        }
    }

    private class RuleConfig extends AbstractConfig {

        ArrayList<EventRule> whitelist;
        ArrayList<EventRule> blacklist;

        public RuleConfig(Context context) {
            super(context, "com_obdaza_external_api_config");
        }

        private void parseRules() {
            whitelist = new ArrayList<>();
            blacklist = new ArrayList<>();
            if (TextUtils.isEmpty(configValue)) {
                return;
            }
            JSONObject object;
            try {
                object = new JSONObject(configValue);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "updateLists: parse JSONObject e = " + e);
                e.printStackTrace();
                return;
            }
            // 解析白名单列表
            try {
                JSONArray jsonArray = object.getJSONArray("whitelist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pkg = jsonObject.has("pkg") ? jsonObject.getString("pkg") : "";
                    String api = jsonObject.has("api") ? jsonObject.getString("api") : "";
                    String event = jsonObject.has("event") ? jsonObject.getString("event") : "";
                    String sign = jsonObject.has("sign") ? jsonObject.getString("sign") : "";

                    EventRule rule = new EventRule(pkg, api, event, sign);
                    whitelist.add(rule);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "updateLists: whitelist e = " + e);
            }

            // 解析黑名单列表
            try {
                JSONArray jsonArray = object.getJSONArray("blacklist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pkg = jsonObject.has("pkg") ? jsonObject.getString("pkg") : "";
                    String api = jsonObject.has("api") ? jsonObject.getString("api") : "";
                    String event = jsonObject.has("event") ? jsonObject.getString("event") : "";
                    String sign = jsonObject.has("sign") ? jsonObject.getString("sign") : "";

                    EventRule rule = new EventRule(pkg, api, event, sign);
                    blacklist.add(rule);
                    rule.applyBlacklist(context, subscriptions);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "updateLists: blacklist e = " + e);
            }

            try {
                JSONArray jsonArray = object.getJSONArray("todo");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pkg = jsonObject.has("pkg") ? jsonObject.getString("pkg") : "";
                    String api = jsonObject.has("api") ? jsonObject.getString("api") : "";
                    String event = jsonObject.has("event") ? jsonObject.getString("event") : "";
                    String sign = jsonObject.has("sign") ? jsonObject.getString("sign") : "";
                    int priority = jsonObject.has("priority") ? jsonObject.getInt("priority") : 100;

                    TodoItem todo = new TodoItem(pkg, api, event, sign, priority);
                    todo.applyTodo(context, subscriptions);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "updateLists: todo e = " + e);
            }

            // 解析优先级列表
            try {
                JSONArray jsonArray = object.getJSONArray("prioritylist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String event = jsonObject.has("event") ? jsonObject.getString("event") : "";
                    if (event == null || !event.contains("reboot_delay")) {
                        continue;
                    }
                    String pkg = jsonObject.has("pkg") ? jsonObject.getString("pkg") : "";
                    String api = jsonObject.has("api") ? jsonObject.getString("api") : "";
                    String sign = jsonObject.has("sign") ? jsonObject.getString("sign") : "";
                    int startTime = jsonObject.has("start") ? jsonObject.getInt("start") : 0;
                    int endTime = jsonObject.has("end") ? jsonObject.getInt("end") : 0;

                    rebootDelays.clear();
                    PriorityItem priority = new PriorityItem(pkg, api, event, sign, startTime, endTime);
                    rebootDelays.add(priority);
                    Log.e(LOG_TAG, "updateLists: reboot_delay ：pkg = " + pkg + ", event = " + event + ", start = " + startTime
                            + ", end = " + endTime);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "updateLists: prioritylist e = " + e.getMessage());
            }
        }

        @Override
        protected void load() {
            parseRules();
        }

        @Override
        protected void onValueUpdated() {
            Log.d(LOG_TAG, "updateRemoteCfgData");
            parseRules();
            scanEventServices();
        }
    }

    private class SystemEventReceiver extends BroadcastReceiver implements KeepAliveListener {
        int lastAliveState = Integer.MIN_VALUE;
        boolean connected;

        SystemEventReceiver() {
            connected = DeviceInfo.isNetworkAvailable(context);
            RemoteObserver.get().registerAliveStatusListener(this);
        }

        @Override
        public void onAliveTrigger(int state, int detail) {
            if (state == 2) {
                dispatchEvent("timeup");
                dispatchEvent("reboot_delay");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON: {
                    dispatchEvent("screen_on");
                    break;
                }
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    boolean newConnected = DeviceInfo.isNetworkAvailable(EventManager.this.context);
                    if (newConnected != connected) {
                        if (!connected) {
                            dispatchEvent("internet_ok");
                        }
                        connected = newConnected;
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_FULLY_REMOVED: {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    dispatchEvent("app_uninstall" + ":" + packageName);
                    PackageSubscriptions appEvents = subscriptions.get(packageName);
                    if (appEvents != null) {
                        appEvents.clear();
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_ADDED: {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        dispatchEvent("app_install" + ":" + packageName);
                    } else {
                        dispatchEvent("app_update" + ":" + packageName);
                    }
                    onPackageAdded(packageName);
                    break;
                }
                case "cloud_sync": {
                    String version = intent.getStringExtra("cloudVersion");
                    dispatchEvent("cloud_sync" + ":" + version);
                    break;
                }
                case "seltalio_update": {
                    String pilePath = intent.getStringExtra("file");
                    dispatchEvent("seltalio_update" + ":" + pilePath);
                    break;
                }
                case "topic_message_arrived": {
                    String pkg = intent.getStringExtra("package");
                    String message = intent.getStringExtra("message");
                    dispatchTopicMessage("topic_message" + ":" + message, pkg);
                }
            }
        }
    }

    private class SettingsObserver extends ContentObserver {
        private Map<String, List<Event>> subscriptionsByUri = new HashMap<>();

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        public void registerUris(Event event) {
            String[] uris = event.getValue().split("\\|");
            for (String uri : uris) {
                if (subscriptionsByUri.containsKey(uri)) {
                    List<Event> events = subscriptionsByUri.get(uri);
                    if (events == null) {
                        events = new ArrayList<>();
                        subscriptionsByUri.put(uri, events);
                    }
                    events.add(event);
                } else {
                    List<Event> events = new ArrayList<Event>();
                    events.add(event);
                    subscriptionsByUri.put(uri, events);

                    Uri uuri = Uri.parse(uri);
                    Log.i(LOG_TAG, "registerContentObserver of " + uuri);
                    try {
                        MainManager.get().registerContentObserver(uuri);
                    } catch (SecurityException e) {
                        Log.i(LOG_TAG, "registerContentObserver faile,  " + e.getMessage());
                    }
                }
            }
        }

        public void removeUris(Event event) {
            String[] uris = event.getValue().split("\\|");
            for (String uri : uris) {
                List<Event> events = subscriptionsByUri.get(uri);
                if (events != null) {
                    events.remove(event);
                    if (events.isEmpty()) {
                        subscriptionsByUri.remove(uri);
                    }
                }
            }

            if (subscriptionsByUri.isEmpty()) {
                MainManager.get().unregisterContentObserver();
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            dispatchEvent("settings" + ":" + uri);
        }
    }

    private class PackageSubscriptions {
        private String packageName;
        private ArrayMap<String, Event> subscriptions;

        public PackageSubscriptions(String packageName) {
            this.packageName = packageName;
            this.subscriptions = new ArrayMap<>();
        }

        private boolean addEvent(Event newEvent) {
            return putEvent(newEvent, true);
        }

        private boolean putEvent(Event newEvent, boolean isSave) {
            synchronized (this) {
                Event oldEvent = subscriptions.get(newEvent.getEventType());
                if (oldEvent != null) {
                    if (oldEvent.equals(newEvent)) {
                        oldEvent.setFromBackground(newEvent.isFromBackground());
                        return false;
                    }
                    if (oldEvent.getPriority() > newEvent.getPriority() || oldEvent.getOrigin() == newEvent.getOrigin()) {
                        removeEventItem(oldEvent);
                    } else {
                        return false;
                    }
                }
                newEvent.setPackageName(this.packageName);
                // 返回上一条事件action对应的事件(没有返回null)，然后放进去新的
                subscriptions.put(newEvent.getEventType(), newEvent);
                if (newEvent.getEventType().equals("settings")) {
                    settingsObserver.registerUris(newEvent);
                } else if (newEvent.getEventType().equals("time_up_partition")) {
                    String value = newEvent.getValue();
                    String[] volumes = value.split("\\|");
                    for (String path : volumes) {
                        String volume = null;
                        int index = path.lastIndexOf(".");
                        if (index > 0) {
                            volume = path.substring(index + 1);
                        }
                        if (!TextUtils.isEmpty(volume)) {
                            try {
                                Integer.valueOf(volume).intValue();
                                return false;
                            } catch (NumberFormatException e) {
                                return false;
                            }
                        }
                    }
                }
                if (isSave) {
                    saveLater();
                }
                return true;
            }
        }

        private boolean isEventSubscribed(String event) {
            synchronized (this) {
                Event oldEvent = subscriptions.get(Event.eventTypeOf(event));
                if (oldEvent != null) {
                    return oldEvent.getFullEvent().equals(event);
                }
            }
            return false;
        }

        private void saveLater() {
            saveToFile();
        }

        private void removeEventItem(Event event) {
            synchronized (this) {
                Event oldEvent = subscriptions.get(event.getEventType());
                if (!event.equals(oldEvent)) {
                    return;
                }
                subscriptions.remove(event.getEventType());
                if (event.getEventType().equals("settings")) {
                    settingsObserver.removeUris(event);
                }
                saveToFile();
            }
        }

        private void removeTransient() {
            synchronized (this) {
                Iterator<String> iter = subscriptions.keySet().iterator();
                while (iter.hasNext()) {
                    String eventType = iter.next();
                    Event event = subscriptions.get(eventType);
                    if (event.getOrigin() == 0) {
                        iter.remove();
                        subscriptions.remove(eventType);
                        if (eventType.equals("settings")) {
                            settingsObserver.removeUris(event);
                        }
                    }
                }
            }
        }

        public boolean subscribe(String event, int origin) {
            return addEvent(new Event(event, origin, true));
        }

        public boolean addEventItem(Event event) {
            return addEvent(event);
        }

        public void clear() {
            synchronized (this) {
                subscriptions.clear();
                saveToFile();
            }
        }

        public void notifyClient(final String value) {
            Log.i(LOG_TAG, "Notify: " + this.packageName + ", of: " + value + ", DEBUG = " + DebugFlags.enabled);
            if ("com.transsion.ipmessage".equals(packageName)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("polymeric_config_pref", Context.MODE_PRIVATE);
                if (!sharedPreferences.getBoolean("ipmsg", false)) {
                    Log.d(LOG_TAG, "ip unsupported, return");
                    return;
                }
            }
            EventManager.this.notifier.whitelistPackage(this.packageName);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Intent service = new Intent("com.transsion.tpms.action.EVENT");
                    service.setPackage(packageName);
                    service.putExtra("event", value);
                    try {
                        if ("tech.palm.find".equals(packageName)) {
                            context.startServiceAsUser(service, UserHandle.OWNER);
                        } else {
                            context.startServiceAsUser(service, UserHandle.CURRENT);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "notifyClient e = " + e.getMessage());
                    }
                }
            });
            ApiEvent event = new ApiEvent(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", Event.eventTypeOf(value), "2.13");
            StatsManager.getInstance(context).record(event);
            saveToFile();
        }

        public void unsubscribe(String event) {
            String appEvent;
            Event newEvent = new Event(event, 1, true);
            String eventType = newEvent.getEventType();
            if ("specific_app_launch".equals(eventType)) {
                Event oldEvent = subscriptions.get(eventType);
                appEvent = oldEvent.getValue();
                String lee1[] = appEvent.split("\\|"); // 事件集
                String lee2[] = newEvent.getValue().split("\\|");
                ArrayList list = new ArrayList(); // 集合
                for (int i = 0; i < lee1.length; i++) { //添加事件
                    list.add(lee1[i]);
                }
                for (int i = 0; i < lee2.length; i++) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        if (lee2[i].equals(it.next())) {
                            it.remove();
                        }
                    }
                }
                appEvent = eventType + ":";
                for (int i = 0; i < list.size(); i++) {
                    appEvent += list.get(i);
                    if (i == (list.size()) - 1) {
                        break;
                    }
                    appEvent += "|";
                }
                Log.d(LOG_TAG, "removeEvent appEvent: " + appEvent);
                removeEventItem(newEvent); // 移除旧的事件
                addEvent(new Event(appEvent, 1, true)); // 添加新的事件
                MainManager.get().setTargetLaunchApps(packageName, appEvent);
            } else {
                removeEventItem(newEvent);
            }
        }

        public void removeByKey(String eventKey) {
            synchronized (this) {
                subscriptions.remove(eventKey);
                saveToFile();
            }
        }

        public void notifyIfMatch(String event) {
            synchronized (this) {
                String hitEvent = Event.eventTypeOf(event);
                Event eventItem = subscriptions.get(hitEvent);
                if (eventItem != null && eventItem.matches(event)) {
                    String eventObj = event;
                    if (event.equals(eventItem.getEventType())) {
                        String value = eventItem.getValue();
                        if (!TextUtils.isEmpty(value)) {
                            eventObj = eventItem.getFullEvent();
                        }
                    }
                    notifyClient(eventObj);
                }
            }
        }

        public void loadEvent(JSONObject object) {
            putEvent(new Event(object), false);
        }

        public void saveToFile() {
            Handler backHandler = BackgroundExecutor.getHandler();
            if (backHandler.getLooper() != Looper.myLooper()) {
                backHandler.post(() -> saveLater());
                return;
            }

            synchronized (this) {
                File dir = context.getFilesDir();
                File extDir = new File(dir, "/external/");
                if (!extDir.exists()) {
                    extDir.mkdir();
                }
                File eventFile = new File(extDir, packageName);
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(eventFile))) {
                    for (String eventType : subscriptions.keySet()) {
                        Event event = subscriptions.get(eventType);
                        if (event == null) {
                            continue;
                        }
                        writer.append(event.toJson().toString());
                        writer.newLine();
                    }
                } catch (IOException e) {
                    Log.i(LOG_TAG, "IOException happended : " + e.getMessage());
                }
            }
        }
    }

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context.getApplicationContext();

        loadEventFiles();
        this.config = new RuleConfig(context);
        registerSystemReceivers();
        scanEventServices();
    }

    public IBinder getBinder() {
        return binder;
    }

    public void onExternalEvent(String event) {
        dispatchEvent(event);
    }

    public void setNotifier(BackgroundController notifier) {
        this.notifier = notifier;
    }

    public void dump(PrintWriter writer) {
        for (EventRule rule : config.whitelist) {
            writer.println("WhiteListItem: " + " " + rule.packageName + " " + rule.apiName + " " + rule.eventName + "\n");
        }
        for (EventRule rule : config.blacklist) {
            writer.println("BlackListItem: " + " " + rule.packageName + " " + rule.apiName + rule.eventName + "\n");
        }
        writer.println("\n------------------------------------------------------");
        for (String subAppName : subscriptions.keySet()) { // 遍历所有订阅事件的app
            writer.println("\n" + subAppName + ":\n");
            PackageSubscriptions packageSubscriptions = subscriptions.get(subAppName);
            for (String eventType : packageSubscriptions.subscriptions.keySet()) { // 遍历该app订阅的所有事件
                Event event = packageSubscriptions.subscriptions.get(eventType);
                writer.println(event.getEventType() + ":" + event.getValue() + "   Last time = " + DeviceInfo.formatDateTime(event.getLastTriggerTime()) + "   Subscribe time = "
                        + DeviceInfo.formatDateTime(event.getSubscribeTime()) + "   Priority = " + event.getPriority() + "   Origin = " + event.getOrigin() + "\n");
            }
        }
    }

    private void scanEventServices() {
        Intent eventService = new Intent("com.transsion.tpms.action.EVENT");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(eventService, PackageManager.GET_META_DATA);
        for (ResolveInfo info : infos) {
            if (info.serviceInfo == null) {
                continue;
            }
            Bundle bundle = info.serviceInfo.metaData;
            if (bundle == null) {
                continue;
            }
            String hitEvent = bundle.getString("event");
            if (hitEvent == null) {
                continue;
            }
            String packageName = info.serviceInfo.packageName;
            if (checkSubscribePermission(packageName, hitEvent) != 1) { // 判断是否需要订阅事件
                continue;
            } else if (hitEvent.equals("")) {
                continue;
            }

            PackageSubscriptions ps = subscriptions.get(packageName);
            if (ps == null) {
                ps = new PackageSubscriptions(packageName);
                subscriptions.put(packageName, ps);
            }
            if (ps.subscribe(hitEvent, 0)) {
                AthenaDelegator.getInstance(context).trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", hitEvent, 1,
                        "mf", "2.13");
            }
        }
    }

    private ITpmsProxy.Stub binder = new ITpmsProxy.Stub() {
        @Override
        public int getCount(int type, String key, String str) throws RemoteException {
            PackageManager packageManager = context.getPackageManager();
            String packageNames[] = packageManager.getPackagesForUid(getCallingUid());
            if (packageNames.length < 1) {
                return -999;
            }
            String subApp = packageNames[0];
            int ret = synchronizeSetting(subApp, type, key, str);
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(subApp, BuildInfo.VersionTags.versionPrefix, "synchronizeSetting", "", ret,
                    "su", "2.13");
            return ret;
        }

        @Override
        public int queryPermission(String packageName, String event) throws RemoteException {
            if (isSubscribed(packageName, event)) {
                Log.i(LOG_TAG, packageName + " already subscribed " + event);
                return 1;
            }
            int ret = EventManager.this.subscribe(packageName, event);
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", event, ret,
                    "su", "2.13");
            return ret;
        }

        @Override
        public int queryValue(String packageName, String event, String key) throws RemoteException {
            if (isSubscribed(packageName, event)) {
                Log.i(LOG_TAG, packageName + " already subscribed " + event);
                return 1;
            }
            int ret = subscribeWithSign(packageName, event, key);
            AthenaDelegator.getInstance(context).
                    trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", event, ret,
                            "su", "2.13");
            return ret;
        }

        @Override
        public int checkPermission(String packageName, String event) throws RemoteException {
            int ret = EventManager.this.unsubscribe(packageName, event);
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "unsubscribeEvent", event, ret,
                    "su", "2.13");
            return ret;
        }

        @Override
        public int getState(ComponentName componentName, int i) throws RemoteException {
            PackageManager packageManager = context.getPackageManager();
            String packageNames[] = packageManager.getPackagesForUid(getCallingUid());
            if (packageNames.length < 1) {
                return -999;
            }
            String subApp = packageNames[0];
            int ret = registerPersistentService(componentName, i);
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(subApp, BuildInfo.VersionTags.versionPrefix, "registerPerisistentService", "", ret,
                    "su", "2.13");
            return ret;
        }

        @Override
        public void subscribe(final int what, final String appId, final String message, final ITpmsCallback callback) throws RemoteException {
            PackageManager packageManager = context.getPackageManager();
            String packageNames[] = packageManager.getPackagesForUid(getCallingUid());
            if (packageNames.length < 1) {
                return;
            }
            String subApp = packageNames[0];
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(subApp, BuildInfo.VersionTags.versionPrefix, "writeSMSMessage", "", -100,
                    "su", "2.13");
        }

        @Override
        public int getLevel(ComponentName componentName) throws RemoteException {
            PackageManager packageManager = context.getPackageManager();
            String packageNames[] = packageManager.getPackagesForUid(getCallingUid());
            if (packageNames.length < 1) {
                return -999;
            }
            String subApp = packageNames[0];
            int ret = unregisterPersistentService(componentName);
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(subApp, BuildInfo.VersionTags.versionPrefix, "unregisterPerisistentService", "", ret,
                    "su", "2.13");
            return ret;
        }

        @Override
        public void unsubscribe(String appId, int type, ITpmsCallback callback) throws RemoteException {
            AthenaDelegator.getInstance(context).trackTpmsApiCalled(appId, BuildInfo.VersionTags.versionPrefix, "getRecommendApps", "", -100,
                    "su", "2.13");
        }

        @Override
        public void registerCallback(final String appId, final String message, final ITpmsCallback callback) throws RemoteException {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                if (callback != null) {
                    try {
                        callback.onFailure(-23);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            if (Settings.Global.getInt(context.getContentResolver(),
                    "tpms_mqtt_enable", 1) == 0) {
                if (callback != null) {
                    try {
                        callback.onFailure(-25);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            PackageManager packageManager = context.getPackageManager();
            String packageNames[] = packageManager.getPackagesForUid(getCallingUid());
            if (packageNames.length < 1) {
                return;
            }
            String packageName = packageNames[0];
            runWhenBound(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        if (serviceMessenger != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("appId", appId);
                            bundle.putString("packageName", packageName);
                            bundle.putString("message", message);
                            try {
                                Message msg = new Message();
                                msg.what = 200;
                                msg.obj = bundle;
                                serviceMessenger.send(msg);
                                success = true;
                                Log.d(LOG_TAG, "sendMessage success");
                            } catch (RemoteException e) {
                                Log.e(LOG_TAG, "sendMessage e = " + e.getMessage());
                            }
                        }
                    } catch (IllegalStateException e) {
                        int retCode = -24;
                        String msg = e.getMessage();
                        if (msg != null) {
                            retCode = Integer.parseInt(msg);
                        }
                        try {
                            if (callback != null) {
                                callback.onFailure(retCode);
                            }
                        } catch (RemoteException e2) {
                            e2.printStackTrace();
                        }
                    }

                    if (success) {
                        try {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };

    private void runWhenBound(final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceMessenger == null) {
                    pendingTasks.add(task);
                    Intent intent = new Intent(context, MultiSharedService.class);
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    task.run();
                }
            }
        });
    }

    private void registerSystemReceivers() {
        receiver = new SystemEventReceiver();
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        pkgFilter.addDataScheme("package");
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        eventFilter.addAction("cloud_sync");
        eventFilter.addAction("seltalio_update");
        eventFilter.addAction("topic_message_arrived");
        eventFilter.addAction(Intent.ACTION_SCREEN_ON);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.registerReceiver(receiver, pkgFilter);
        bm.registerReceiver(receiver, eventFilter);
    }

    private void loadEventFiles() {
        File dir = context.getFilesDir();
        File extDir = new File(dir, "/external/");
        if (!extDir.exists()) {
            return;
        }
        for (File eventFile : extDir.listFiles()) {
            String packageName = eventFile.getName();
            PackageSubscriptions ps = subscriptions.get(packageName);
            if (ps == null) {
                ps = new PackageSubscriptions(packageName);
                subscriptions.put(packageName, ps);
            }
            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(eventFile))) {
                while ((line = reader.readLine()) != null) {
                    if (line.trim().equals("")) {
                        continue;
                    }
                    JSONObject object = new JSONObject(line);
                    ps.loadEvent(object);
                }
            } catch (IOException | JSONException e) {
            }
        }
    }

    private void dispatchEvent(String event) {
        for (String packageName : subscriptions.keySet()) {
            PackageSubscriptions ps = subscriptions.get(packageName);
            if (ps == null) {
                continue;
            }
            ps.notifyIfMatch(event);
        }
    }

    private void dispatchTopicMessage(String event, String packageName) {
        if (event == null || packageName == null) {
            return;
        }
        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps == null) {
            return;
        }
        ps.notifyIfMatch(event);
    }

    // 订阅事件
    private int subscribe(String packageName, String event) {
        int ret = checkSubscribePermission(packageName, event); // 查询是否有权订阅事件
        if (ret != 1) {
            return ret;
        }

        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps == null) {
            ps = new PackageSubscriptions(packageName);
            subscriptions.put(packageName, ps);
        }
        ps.subscribe(event, 1);
        ret = 1;

        if ("specific_app_launch".equals(Event.eventTypeOf(event))) {
            MainManager.get().setTargetLaunchApps(packageName, event);
        }
        return ret;
    }

    private int subscribeWithSign(String packageName, String event, String KeyValue) {
        int ret = checkSubscribePermission(packageName, event);
        if (ret != 1) {
            if (ret != -3) {
                return ret;
            }
            String key = packageName + ":key:" + "specific_app_launch";
            String keyValue = KeyUtil.buildKey(key);
            if (keyValue == null || !keyValue.equals(KeyValue)) {
                return ret;
            }
        }

        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps == null) {
            ps = new PackageSubscriptions(packageName);
            subscriptions.put(packageName, ps);
        }
        ps.subscribe(event, 1);
        ret = 1;
        if ("specific_app_launch".equals(Event.eventTypeOf(event))) {
            MainManager.get().setTargetLaunchApps(packageName, event);
        }
        return ret;
    }

    // 同步系统设置项
    private int synchronizeSetting(String packageName, int type, String key, String str) {
        int ret = checkSynchronizePermission(packageName, "synchronizeSetting");
        if (ret != 1) {
            return ret;
        }
        if (type == 2) {
            boolean flag = Settings.Global.putString(context.getContentResolver(), key, str);
            if (flag) {
                ret = 1;
            } else {
                ret = -999;
            }
        } else if (type == 1) {
            boolean flag = Settings.Secure.putString(context.getContentResolver(), key, str);
            if (flag) {
                ret = 1;
            } else {
                ret = -999;
            }
        } else if (type == 0) {
            boolean flag = Settings.System.putString(context.getContentResolver(), key, str);
            if (flag) {
                ret = 1;
            } else {
                ret = -999;
            }
        } else {
            ret = -4;
        }
        return ret;
    }

    private int isSystemApp(String packageName) {
        int ret = -1;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
            if (appinfo != null && ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                ret = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    private int checkSynchronizePermission(String packageName, String api) {
        int ret = checkCloudRules(packageName, api, "");
        if (ret == 0) {
            ret = isSystemApp(packageName);
        }
        return ret;
    }

    private int checkCloudRules(String packageName, String api, String event) {
        if (config != null) {
            for (EventRule configItem : config.blacklist) {
                if (configItem.matches(context, packageName, api, Event.eventTypeOf(event))) {
                    return -2;
                }
            }
            for (EventRule configItem : config.whitelist) {
                if (configItem.matches(context, packageName, api, Event.eventTypeOf(event))) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private int checkSubscribePermission(String packageName, String event) {
        int ret = checkCloudRules(packageName, "subscribeEvent", event);
        if (ret == 0) {
            ret = isSystemApp(packageName);
        }

        Log.i(LOG_TAG, "checkSubscribePermission " + packageName + ", " + event + ", " + ret);
        return ret;
    }

    private boolean isSubscribed(String packageName, String event) {
        boolean ret = false;
        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps != null) {
            ret = ps.isEventSubscribed(event);
        }
        return ret;
    }

    // 取消订阅事件
    private int unsubscribe(String packageName, String event) {
        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps == null) {
            return 1;
        }

        if ("specific_app_launch".equals(Event.eventTypeOf(event))) {
            ps.unsubscribe(event);
        } else {
            ps.removeByKey(Event.eventTypeOf(event));
        }
        return 1;
    }

    private void onPackageAdded(String packageName) {
        PackageSubscriptions ps = subscriptions.get(packageName);
        if (ps != null) {
            ps.removeTransient();
        }
        Intent eventService = new Intent("com.transsion.tpms.action.EVENT");
        eventService.setPackage(packageName);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(eventService, PackageManager.GET_META_DATA);
        if (infos != null && infos.size() > 0) {
            for (ResolveInfo info : infos) {
                if (info.serviceInfo == null) {
                    continue;
                }
                Bundle bundle = info.serviceInfo.metaData;
                if (bundle == null) {
                    continue;
                }
                String hitEvent = bundle.getString("event");
                if (hitEvent == null) {
                    continue;
                }
                if (checkSubscribePermission(packageName, hitEvent) != 1) {
                    continue;
                } else if (hitEvent.equals("")) {
                    continue;
                }
                if (ps == null) {
                    ps = new PackageSubscriptions(packageName);
                    subscriptions.put(packageName, ps);
                }
                if (ps.subscribe(hitEvent, 0)) {
                    AthenaDelegator.getInstance(context).
                            trackTpmsApiCalled(packageName, BuildInfo.VersionTags.versionPrefix, "subscribeEvent", hitEvent,
                                    1, "mf", "2.13");
                }
            }
        }
    }

    private int registerPersistentService(ComponentName name, int restartFlag) {
        return -1;
    }

    private int unregisterPersistentService(ComponentName name) {
        return 1;
    }

    Map<String, PackageSubscriptions> subscriptions = new ArrayMap<>();

    private EventManager() {
    }
}
