package app.guard;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.app.NotificationManager;
import com.transsion.kolun.oxygenbus.common.KolunOxygenBusRegister;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.athena.AthenaDelegator;
import app.athena.StatsManager;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceFeatures;
import app.device.info.DeviceInfo;
import app.event.NotificationStateEvent;
import app.filter.FilterEngine;
import app.filter.FilterInput;
import app.keepalive.NotificationTipRule;
import control.KeepAliveListener;
import app.privovan.ChannelRuleApplier;
import cms.CmsConfigUpdateJob;
import cms.CmsSwitch;
import cms.JobState;
import cms.NotificationInterceptor;
import jobs.BuildInfo;
import jobs.Obdaza;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module hosted by AppService; obtain it through getInstance, and call create before anything that
 * touches context, notificationService or the handler-driven classification path.
 */
public class NotificationFilter2 extends AppService.ServiceModule {
    private static final String TAG = "TPMS";

    /**
     * Set in create; every PackageManager, settings and reporting call made outside a rule's own
     * context depends on it.
     */
    private Context context;
    private AppService host;

    /**
     * Binder to the system notification service, looked up in create; queryNotifySwitch and
     * ChannelRuleApplier call through it.
     */
    INotificationManager notificationService;
    /**
     * Last filter list that setVisibleFilter pushed to the system; null means no visibility
     * restriction is in force, and isSameFilter compares against it to skip redundant calls.
     */
    private List<FilterEngine.FilterEntry> visibleFilters;

    /**
     * Created lazily in registerEnqueueListener; notifyNotification dereferences it, so the
     * enqueue listener must be registered before any notification reaches that method.
     */
    private NotificationFilter fakeNotifier;
    /**
     * Also created in registerEnqueueListener and used by dispatchNotification for the CMS checks.
     */
    private NotificationInterceptor classifier;

    /**
     * Active rules; every reader copies or iterates this list while holding the instance monitor
     * so addRule and removeRule on other threads cannot disturb the iteration.
     */
    private final List<NotificationTipRule> rules = new ArrayList<NotificationTipRule>(0);

    /**
     * Lazily created by getInstance and never cleared, so destroy leaves it in place.
     */
    private static NotificationFilter2 instance;
    /**
     * Both callbacks are kept as Object and cast back when registering and unregistering; destroy
     * must pass the same references that were registered.
     */
    private Object enqueueCallback;
    private Object removeCallback;
    /**
     * Marks packages whose notification setting restoreNormalNotification has already toggled off
     * and on; a null value, written by clearPkgMap, reads the same as absent, so the toggle runs
     * again for that package.
     */
    private final ArrayMap<String, String> pkgMap = new ArrayMap<>();
    /**
     * Package names from the remote track config; an "all" entry anywhere makes isTracked true for
     * every package.
     */
    private final ArrayList<String> trackPkgs = new ArrayList<>(0);
    /**
     * Package names from the remote switch config whose notification switch state traverseSwitches
     * reports.
     */
    private final ArrayList<String> switchPkgs = new ArrayList<>(0);

    /**
     * Ranking map handed to setNotificationRanking: each key is a regex over notification keys of
     * the form xxx|pkg|id|tag|xxx, and value 0 marks it as pinned.
     */
    private final Map<String, Integer> configMap = new ArrayMap<>();
    /**
     * Keys of notifications currently posted; guarded by its own monitor, filled in
     * notifyNotification and drained by the remove callback, so a repeated key means an update
     * rather than a new post.
     */
    private final ArrayList<String> activeKeys = new ArrayList<>(0);

    /**
     * Packages the AI engine exempts; null until fetchWhitelist succeeds, and while null the
     * enqueue callback skips classification for every notification.
     */
    private ArrayList<String> whitelist;
    /**
     * Written by the remote-config callback and read on the enqueue callback thread, hence
     * volatile; defaults to allowing classification.
     */
    private volatile boolean aiCloudControl = true;

    /**
     * On trigger type 2 walks each rule under the instance monitor and applies its pending
     * close/open switch actions, collects listener-visibility entries, unpins expired top rules
     * and persists the rule; the value argument is not used.
     */
    private final KeepAliveListener visibilityListener = new KeepAliveListener() {
        @Override
        public void onAliveTrigger(int type, int value) {
            List<NotificationTipRule> rules;
            List<FilterEngine.FilterEntry> arrayList;
            // getRules is checked for null outside the lock and read again inside it, so the loop
            // sees the list as of taking the monitor.
            if (type == 2 && (rules = getRules()) != null) {
                FilterEngine filterEngine = new FilterEngine();
                synchronized (NotificationFilter2.this) {
                    rules = getRules();
                    arrayList = new ArrayList<>();
                    for (NotificationTipRule notificationTipRule : rules) {
                        NotificationTipRule.CloseNotificationRule closeNotificationRule = notificationTipRule.closeRule;
                        // A close action needs a confirmed close rule, the current time inside the
                        // rule's execution window, value 1 and not yet executed; with no groups
                        // the whole package is switched off, otherwise each listed channel group
                        // is blocked.
                        if (closeNotificationRule != null && closeNotificationRule.confirmed) {
                            if (filterEngine.isInTimeRange(notificationTipRule.getClientExeStartTime(), notificationTipRule.getClientExeEndTime())) {
                                NotificationTipRule.CloseNotificationRule closeNotificationRule2 = notificationTipRule.closeRule;
                                if (closeNotificationRule2.value == 1 && !closeNotificationRule2.isExecuted()) {
                                    if (notificationTipRule.closeRule.group == null || notificationTipRule.closeRule.group.size() <= 0) {
                                        closeNotificationSwitch(notificationTipRule, false);
                                        // Marking the rule executed makes later triggers skip it,
                                        // and saveToFile below keeps that mark across restarts.
                                        notificationTipRule.closeRule.setExecuted(true);
                                    } else {
                                        Iterator<String> it2 = notificationTipRule.closeRule.group.iterator();
                                        while (it2.hasNext()) {
                                            closeChannelSwitch(notificationTipRule, it2.next(), false);
                                            notificationTipRule.closeRule.setExecuted(true);
                                        }
                                    }
                                }
                            }
                        }
                        // Open actions mirror close actions but need no confirmation and pass
                        // true, turning the package or each channel group back on.
                        if (notificationTipRule.openRule != null) {
                            if (filterEngine.isInTimeRange(notificationTipRule.getClientExeStartTime(), notificationTipRule.getClientExeEndTime())) {
                                NotificationTipRule.OpenNotificationRule openNotificationRule = notificationTipRule.openRule;
                                if (openNotificationRule.value == 1 && !openNotificationRule.isExecuted()) {
                                    if (notificationTipRule.openRule.group == null || notificationTipRule.openRule.group.size() <= 0) {
                                        closeNotificationSwitch(notificationTipRule, true);
                                        notificationTipRule.openRule.setExecuted(true);
                                    } else {
                                        Iterator<String> it3 = notificationTipRule.openRule.group.iterator();
                                        while (it3.hasNext()) {
                                            closeChannelSwitch(notificationTipRule, it3.next(), true);
                                            notificationTipRule.openRule.setExecuted(true);
                                        }
                                    }
                                }
                            }
                        }
                        // Rules asking to hold third-party listener access inside their window
                        // contribute one FilterEntry each; the collected set becomes the
                        // visibility filter below.
                        if (notificationTipRule.holdThirdAccess == 1 && filterEngine.isInTimeRange(notificationTipRule.getClientExeStartTime(), notificationTipRule.getClientExeEndTime())) {
                            arrayList.add(filterEngine.new FilterEntry(notificationTipRule.getId(), notificationTipRule.getPackageName(), notificationTipRule.getCommandVersion()));
                        }
                        // A pin rule that is no longer valid is applied with outOfDate true, which
                        // removes its key from configMap and pushes the reduced ranking map.
                        if (notificationTipRule.topRule != null && !notificationTipRule.isValid() && CommandManager.sdkVersion >= 29250) {
                            setNotifyOnTop(NotificationManager.instance(), notificationTipRule, true);
                        }
                        notificationTipRule.saveToFile();
                    }
                    // An empty result is passed as null so the visibility restriction is lifted;
                    // isSameFilter treats null and empty alike, so nothing is sent when no
                    // restriction was set.
                    if (arrayList.size() > 0) {
                        setVisibleFilter(arrayList);
                    } else {
                        setVisibleFilter(null);
                    }
                }
            }
        }
    };
    /**
     * Created during construction, so ClassifyTimeout runs on the looper of the thread that first
     * called getInstance.
     */
    private final Handler handler = new Handler();

    /**
     * Races the classifier response against a 100 ms delay so that exactly one side dispatches the
     * notification: state goes from 0 to 1 when the response claims it, or from 0 to 2 when the
     * timeout fires first.
     */
    private class ClassifyTimeout implements Runnable {
        int aiResult;
        StatusBarNotification notification;
        NotificationChannel channel;
        int callingUid;
        NotificationManager.EnqueueNotificationReceipt receipt;
        int seq;
        int state = 0; // 0: pending, 1: result arrived, 2: timed out

        /**
         * Returns true only when the response side owns the notification; for example, if the
         * timeout fired at 100 ms and set state 2, a response at 150 ms gets false and is dropped.
         */
        public boolean claim() {
            synchronized (this) {
                if (state == 0) {
                    state = 1;
                }
                return state == 1;
            }
        }

        /**
         * aiResult is the value used if the timeout wins; classifyAsync passes 0, meaning
         * unclassified.
         */
        private ClassifyTimeout(int aiResult, StatusBarNotification notification, NotificationChannel channel, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int seq) {
            this.aiResult = aiResult;
            this.notification = notification;
            this.channel = channel;
            this.callingUid = callingUid;
            this.receipt = receipt;
            this.seq = seq;
        }


        @Override
        public void run() {
            // If the response already claimed the notification, the timeout does nothing;
            // otherwise it takes ownership under the lock, then dispatches outside it.
            synchronized (this) {
                if (state == 1) return;
                state = 2;
            }
            dispatchNotification(aiResult, notification, channel, callingUid, receipt, seq);
        }
    }

    /**
     * Private so that all callers share the instance from getInstance.
     */
    private NotificationFilter2() {
    }

    /**
     * 恢复普通通知:取消通知常驻栏。
     */
    private void restoreNormalNotification(StatusBarNotification sbn, NotificationManager.EnqueueNotificationReceipt receipt, FilterEngine.FilterResult filterResult, int aiResult) {
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();
        // Clears FLAG_NO_CLEAR, FLAG_FOREGROUND_SERVICE and FLAG_ONGOING_EVENT so the notification
        // becomes dismissible; e.g. flags 0x62 become 0x42, then 0x02, then 0x00, while startFlag
        // keeps 0x62 for the log.
        int startFlag = notification.flags;
        int flag = notification.flags & ~Notification.FLAG_NO_CLEAR;
        flag = flag & ~Notification.FLAG_FOREGROUND_SERVICE; //移除常驻栏：Notification.FLAG_FOREGROUND_SERVICE:0x00000040
        notification.flags = flag & ~Notification.FLAG_ONGOING_EVENT; //移除常驻栏：Notification.FLAG_ONGOING_EVENT :0x00000002

        if (Obdaza.debug) {
            Log.d(TAG, "permanentNotificationToNormal: packageName " + packageName + ", startFlag = " + Integer.toHexString(startFlag)
                    + ", endFlag = " + Integer.toHexString(notification.flags));
        }

        // Same extras as the pass-through branches of notifyNotification: the harassment mark only
        // for a positive AI result, the raw result always, and whether the package is on the AI
        // whitelist.
        if (aiResult > 0) {
            notification.extras.putBoolean("tran.harassment", true);
        }
        notification.extras.putInt("tran.ai_result", aiResult);
        notification.extras.putBoolean("tran.ai_white_list", whitelist != null && whitelist.contains(sbn.getPackageName()));
        try {
            // restored before
            String pkgMapValue = pkgMap.get(packageName);
            if (Obdaza.debug) {
                Log.d(TAG, "permanentNotificationToNormal: packageName = " + packageName + ", mapValue = " + pkgMapValue + ", pkgMap = " + pkgMap);
            }
            // The first restore for a package switches its notifications off and then on again;
            // the pkgMap entry keeps later notifications of that package from repeating the toggle
            // until clearPkgMap resets it.
            if (pkgMapValue == null) {
                toNormalAssist(packageName, false);
                toNormalAssist(packageName, true);
                pkgMap.put(packageName, packageName);
            }
            // The modified notification is handed back through the receipt, and the outcome is
            // reported with status 1 on success or 2 with the exception message on failure.
            receipt.handleNotifyNotification(notification);
            AthenaDelegator.getInstance(context).countHolaExecuted(filterResult.packageName, 1, "",
                    "change_permanent_notification_to_normal", filterResult.ruleType, BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            Log.e(TAG, "permanentNotificationToNormal failed!", e);
            AthenaDelegator.getInstance(context).countHolaExecuted(filterResult.packageName, 2, e.getMessage(),
                    "change_permanent_notification_to_normal", filterResult.ruleType, BuildInfo.ChannelConfig.channel, "2.13");
        }
    }

    /**
     * Resolves the package uid and sets its notification enabled state; any failure, including an
     * uninstalled package, is only logged.
     */
    private void toNormalAssist(String pkgName, boolean isEnabled) {
        Log.d(TAG, "permanentNotificationToNormal toNormalAssist: pkgName = " + pkgName + ", enabled = " + isEnabled);
        try {
            ApplicationInfo remoteReceiverInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
            NotificationHelper.setNotificationsEnabled(pkgName, remoteReceiverInfo.uid, isEnabled);
        } catch (Exception e) {
            Log.e(TAG, "permanentNotificationToNormal toNormalAssist failed a exception " + e.toString());
        }
    }

    /**
     * 遍历 hola 规则列表和 remoteconfig 开关追踪列表，检测各包的通知开关并上报开关状态。
     */
    private void traverseSwitches() {
        if (Obdaza.debug) {
            Log.d(TAG, "traverseNotificationSwitch: mNotificationRules size = " + rules.size() +
                        ", mRemoteConfigAppNotifySwitchList size = " + switchPkgs.size() + ", list" + switchPkgs);
        }
        // Works on a copy taken under the monitor so the binder calls below run without holding
        // the lock.
        List<NotificationTipRule> ruleSnapshot;
        synchronized (this) {
            ruleSnapshot = new ArrayList<>(rules);
        }
        if (!ruleSnapshot.isEmpty()) {
            for (NotificationTipRule rule: ruleSnapshot) {
                Log.d(TAG, "traverseNotificationSwitch: hola pkg = " + rule.getPackageName());
                queryNotifySwitch(rule.context, rule.getPackageName());
            }
        }

        if (!switchPkgs.isEmpty()) {
            for (String item: switchPkgs) {
                // "all" expands to every package with a launcher activity only when it is the sole
                // entry; a package with several launcher activities is reported once per activity,
                // and "all" among other entries is queried as a literal package name.
                if (item.equalsIgnoreCase("all") && switchPkgs.size() == 1) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> allApp = context.getPackageManager().queryIntentActivities(intent, 0);
                    for (int j = 0; j < allApp.size(); j++) {
                        ResolveInfo reInfo = allApp.get(j);
                        String packageName = reInfo.activityInfo.packageName;
                        if (Obdaza.debug)
                            Log.d(TAG, "isTrackNotificationSwitchState: remoteconfig all pkg = " + packageName);
                        queryNotifySwitch(context, packageName);
                    }
                } else {
                    Log.e(TAG, "isTrackNotificationSwitchState: remoteconfig pkg = " + item);
                    queryNotifySwitch(context, item);
                }
            }
        }
    }

    /**
     * judge is track target: declared by a hola rule or by the remoteconfig track list ("all" matches every package)
     *
     * @param packageName
     * @return
     */
    private boolean isTracked(String packageName) {
        // Rule packages are checked first under the monitor; the remote track list is consulted
        // only when no rule names the package.
        synchronized (this) {
            for (NotificationTipRule notificationCommand : rules) {
                if (notificationCommand.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }

        String packNames;
        for (int i = 0; i < trackPkgs.size(); i++) {
            packNames = trackPkgs.get(i);
            if ("all".equalsIgnoreCase(packNames))
                return true;
            if (packNames.equals(packageName))
                return true;
        }
        return false;
    }

    private void onClassified(ClassifyTimeout timeout, StatusBarNotification sbn, NotificationChannel channel, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int seq, ApiResponse apiResponse) {
        // Claiming first keeps a response that arrives after the timeout from dispatching a second
        // time; removeCallbacks then cancels a timeout that has not run yet.
        if (!timeout.claim()) return;
        handler.removeCallbacks(timeout);

        int aiResult;
        if (apiResponse.isSuccess()) {
            // A successful response carries the classification as a boxed integer; a failed call
            // falls back to 0, the same value the timeout path uses.
            aiResult = (int) apiResponse.content();
            Log.d(TAG, "notificationClassification result = " + aiResult);
        } else {
            Log.d(TAG, "notificationClassification " + apiResponse.errorMsg);
            aiResult = 0;
        }
        dispatchNotification(aiResult, sbn, channel, callingUid, receipt, seq);
    }

    /**
     * The changed key is ignored; the whole new value replaces the track list.
     */
    private void onTrackConfigChanged(String key, String value) {
        parseTrackConfig(value);
    }

    /**
     * The changed key is ignored; the new value replaces the switch list and the AI cloud-control
     * flag.
     */
    private void onSwitchConfigChanged(String key, String value) {
        parseSwitchConfig(value);
    }

    private void fetchWhitelist(int tries) {
        // Blocking call to the AI engine; on failure whitelist is set to null, the thread sleeps
        // 10 seconds and retries while tries is above 0, so initService's 3 allows up to four
        // attempts and about 30 seconds of sleep, with an interrupt ignored.
        ApiResponse getWhitelistResp = new ApiRequest.Builder()
                .channel("AiEngine")
                .apiName("SmartNotificationApi")
                .apiMethod("getWhitelist")
                .build()
                .invoke();
        if (getWhitelistResp.isSuccess()) {
            whitelist = (ArrayList<String>) getWhitelistResp.content();
            Log.d(TAG, "AiEngine getWhitelist " + (whitelist != null ? whitelist.size() : "empty"));
        } else {
            whitelist = null;
            Log.d(TAG, "AiEngine getWhitelist " + getWhitelistResp.errorMsg + ", retryTimes = " + tries);
            if (tries > 0) {
                try {
                    Thread.sleep(10 * DateUtils.SECOND_IN_MILLIS);
                } catch (InterruptedException e) {
                }
                fetchWhitelist(tries - 1);
            }
        }
    }

    /**
     * Enabled unless the system property reads "1" (default "0"), and only while the global
     * setting is 1, which is also its default when unset.
     */
    private boolean isSmartReminderEnabled() {
        return !"1".equals(DeviceInfo.getSystemPropertyOrDefault("ro.tran_smart_reminder_not_support", "0"))
                && Settings.Global.getInt(context.getContentResolver(), "os_settings_open_smart_reminder", 1) == 1;
    }

    /**
     * Runs on BackgroundExecutor from create; the enqueue and remove listeners are registered only
     * above their version thresholds, and a failed enqueue registration is logged and skipped.
     */
    private void initService() {
        if (CommandManager.sdkVersion >= 29201) {
            try {
                registerEnqueueListener();
            } catch (Exception e) {
                Log.e(TAG, "HolaNotificationManager onServiceCreate() registerEnqueueNotificationListener null !!!");
            }
        }
        if (CommandManager.sdkVersion >= 302140) {
            registerRemoveListener();
        }
        // Both configs are read once at startup; later changes arrive through the listeners
        // registered in create.
        parseTrackConfig(RemoteConfigGetter.getConfig(context, "com_obdaza_notification_track_list"));
        parseSwitchConfig(RemoteConfigGetter.getConfig(context, "com_obdaza_notification_switch_list"));

        KolunOxygenBusRegister.initClient(context);
        // Loaded last, so notifications enqueued before the whitelist arrives bypass
        // classification.
        fetchWhitelist(3);
    }

    /**
     * 1. 通知移除时从活动通知 key 列表中移除
     */
    private void registerRemoveListener(){
        removeCallback = new NotificationManager.IRemoveNotificationCallBack() {
            @Override
            public void onNotifyRemoved(StatusBarNotification sbn, NotificationStats detail, int hasFinishListener) {
                synchronized (activeKeys) {
                    // Dropping the key makes a later post with the same key count as new in
                    // notifyNotification.
                    activeKeys.remove(sbn.getKey());
                    if (Obdaza.debug) {
                        Log.d(TAG, "onNotifyRemoved sbn: " + sbn.getKey() + ", total size = " + activeKeys.size());
                    }
                }
            }
        };
        NotificationManager.instance().registerRemoveNotificationListener((NotificationManager.IRemoveNotificationCallBack) removeCallback);
    }

    /**
     * 2. 注册通知监听
     */
    public void registerEnqueueListener() {
        synchronized (activeKeys) {
            // Stale keys are cleared so the first post after registration counts as new.
            activeKeys.clear();
        }
        // Helpers are created once; a repeated registration reuses them.
        if (fakeNotifier == null) {
            fakeNotifier = new NotificationFilter(context);
        }
        if(classifier == null){
            classifier = new NotificationInterceptor(context);
        }
        enqueueCallback = new NotificationManager.IEnqueueNotificationCallBack() {
            @Override
            public void onNotifyNotification(StatusBarNotification notification, NotificationChannel notificationRecord, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int sn) {
                if (Obdaza.debug) {
                    Log.d(TAG, "mIEnqueueNotificationCallBack onNotifyNotification  sbn:" + notification + "channel:" + notificationRecord + " callingUid:" + callingUid + " sn:" + sn);
                }
                // Only non-ongoing notifications are classified, and only while cloud control is
                // on, the whitelist is loaded, the package is not on it and smart reminders are
                // enabled; everything else is dispatched at once with aiResult 0.
                if(!notification.isOngoing() && aiCloudControl && whitelist != null && !whitelist.contains(notification.getPackageName()) && isSmartReminderEnabled()){
                    classifyAsync(notification, notificationRecord, callingUid, receipt, sn);
                } else {
                    dispatchNotification(0, notification, notificationRecord, callingUid, receipt, sn);
                }
            }
        };
        NotificationManager.instance().registerEnqueueNotificationListener((NotificationManager.IEnqueueNotificationCallBack) enqueueCallback, 65280, 0, 0, true);
    }


    /**
     * 实现是否对比list里面的值真正相等
     * 如果两个list有不同的值，返回false
     *
     * @param filters1
     * @param filters2
     * @return
     */
    public boolean isSameFilter(List<FilterEngine.FilterEntry> filters1, List<FilterEngine.FilterEntry> filters2) {
        // Null and empty lists compare equal; otherwise equal sizes plus mutual containment via
        // FilterEntry.equals decide, so [A, A, B] and [A, B, B] count as the same although their
        // multiplicities differ.
        if (filters1 == null && filters2 == null) {
            return true;
        } else if ((filters1 == null && (filters2 != null && filters2.size() == 0)) || (filters2 == null && (filters1 != null && filters1.size() == 0))) {
            return true;
        } else if ((filters1 == null && (filters2 != null && filters2.size() > 0)) || (filters2 == null && (filters1 != null && filters1.size() > 0))) {
            return false;
        } else if (filters1.size() != filters2.size()) {
            return false;
        } else {
            for (FilterEngine.FilterEntry filter : filters1) {
                if (filters2.contains(filter)) {

                } else {
                    return false;
                }
            }
            for (FilterEngine.FilterEntry filter : filters2) {
                if (filters1.contains(filter)) {

                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Limits listener visibility to the packages of the given filters via setVisibleToListenerFilter
     *
     * @param filters
     * @return
     */

    public boolean setVisibleFilter(List<FilterEngine.FilterEntry> filters) {
        // Returns false without calling the system when the filters match the cached list; null
        // lifts the restriction, otherwise the entries' package names are sent in list order.
        boolean ret = false;
        try {
            if (isSameFilter(visibleFilters, filters)) {
                return false;
            }
            if (filters == null) {
                if (CommandManager.sdkVersion >= 29201) {
                    ret = NotificationManager.instance().setVisibleToListenerFilter(null, 0, true);
                }
            } else {
                String[] packageName = new String[filters.size()];
                for (int i = 0; i < filters.size(); i++) {
                    packageName[i] = filters.get(i).packageName;
                }
                if (CommandManager.sdkVersion >= 29201) {
                    ret = NotificationManager.instance().setVisibleToListenerFilter(packageName, 0, true);
                }
            }
            // The cache is updated whenever no exception occurs, including when the version gate
            // skipped the system call; after an exception it keeps the old list, so the next call
            // tries again.
            visibleFilters = filters;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Limits listener visibility to the packages of the given entries
     *
     * @param entries
     * @param rule
     * @return
     */
    public boolean holdAccessPermission(List<FilterEngine.FilterEntry> entries, FilterEngine.FilterEntry rule) {
        // Unlike setVisibleFilter, neither compares with nor updates visibleFilters; returns false
        // below the version gate, and on an exception reports status 2 with the given rule's id
        // and type.
        try {
            String[] packageName = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                packageName[i] = entries.get(i).packageName;
            }
            if (CommandManager.sdkVersion >= 29201) {
                return NotificationManager.instance().setVisibleToListenerFilter(packageName, 0, true);
            }
        } catch (Exception e) {
            AthenaDelegator.getInstance(context).trackHolaExecuted(rule.id, 2, e.getMessage(), "hold_third_notification_access_permission", rule.type,
                    BuildInfo.ChannelConfig.channel, "2.13");
            e.printStackTrace();
        }
        return false;
    }




    /**
     * 记录当天日期，日期变化时将通知提示tip次数记录置为初始状态
     */
    public boolean resetDailyIfNeeded() {
        // Stores only Calendar.DATE, the day of the month; e.g. stored 14 and today 15 writes 15,
        // clears each rule's pendingNames, zeroes its tip counters and returns true so
        // notifyNotification runs traverseSwitches. The default 0 never equals a day from 1 to 31,
        // so the first call always resets.
        SharedPreferences sp = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        int spData = sp.getInt("notification_day_switch", 0);
        int days = Calendar.getInstance().get(Calendar.DATE);
        if (Obdaza.debug) {
            Log.d(TAG, "notify switch: lastSpData = " + spData + ", currentDate = " + days);
        }
        if (spData != days) {
            sp.edit().putInt("notification_day_switch", days).apply();
            List<NotificationTipRule> rules;
            synchronized (this) {
                // Rules are copied under the monitor and reset outside it; null entries are
                // skipped.
                rules = new ArrayList<>(getRules());
            }
            for (NotificationTipRule rule : rules) {
                if (rule != null) {
                    rule.pendingNames.clear();
                    rule.tipCountLimit = 0;
                    rule.maxTipDisplays = 0;
                }
            }
            return true;
        }
        return false;
    }

    public void addRule(NotificationTipRule rule) {
        synchronized (this) {
            rules.add(rule);
        }
    }

    /**
     * Clearing the package's pkgMap entry lets restoreNormalNotification toggle that package's
     * setting again if a rule for it is added later.
     */
    public void removeRule(NotificationTipRule rule) {
        synchronized (this) {
            rules.remove(rule);
            clearPkgMap(rule.getPackageName());
        }
    }

    public void clearPkgMap(String pkg) {
        if (Obdaza.debug)
            Log.d(TAG, "setMapIsNull() pkg: " + pkg + ", pkgMapValue = " + pkgMap.get(pkg));
        // Stores null rather than removing the key; restoreNormalNotification treats both the
        // same.
        pkgMap.put(pkg, null);
    }

    public void setNotifyDots(NotificationTipRule rule) {
        try {
            // A dots rule value of 1 hides the app's badges; any other value shows them.
            boolean isAllow = rule.dotsRule.value != 1;
            PackageManager pkManager = rule.context.getPackageManager();
            ApplicationInfo remoteReceiverInfo = pkManager.getApplicationInfo(rule.getPackageName(), 0);
            NotificationHelper.setShowBadge(rule.getPackageName(), remoteReceiverInfo.uid, isAllow);

            AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 1, "",
                    "not_allow_notification_dots", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            Log.e(TAG, "setNotifyDots failed: " + e.toString());
            AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                    "not_allow_notification_dots", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
    }

    /**
     *
     * 1. 置顶 key 的格式：xxx|pkg|id|tag|xxx
     * id空 && tag空                        key-> ".+\\|pkg\\|.+\\|.+\\|.+"
     * id空 && tag非空                      key-> ".+\\|pkg\\|.+\\|tag\\|.+"
     * id非空 && tag空                      key-> ".+\\|pkg\\|id\\|.+\\|.+"
     * id非空 && tag非空                    key-> ".+\\|pkg\\|id\\|tag\\|.+"
     * 2.isPinnedTop 且未过期 -> configMap.put(key, 0),反之 configMap.remove(key)
     *
     * @param mNotificationManagerService
     * @param rule
     * @param outOfDate
     * @return
     */
    public void setNotifyOnTop(NotificationManager mNotificationManagerService, NotificationTipRule rule, boolean outOfDate) {
        // The incoming rule adds its pin key when pinned and not out of date, or removes it
        // otherwise, and then the whole configMap is pushed again.
        if (Obdaza.debug)
            Log.d(TAG, "setNotifyOnTop() rule === " + rule.topRule + ", package = " + rule.getPackageName() + ", configMap = " + configMap + ", isOutOfDate = " + outOfDate);
        String id = rule.topRule.topNotifyId;
        String tag = rule.topRule.topNotifyTag;
        boolean isPinnedTop = rule.topRule.isNotifyTop;

        // With both id and tag empty the key matches every notification of the package; a null id
        // or tag fails these equality checks and ends in the integer parse below.
        if ("".equals(id) && "".equals(tag)) {
            Log.d(TAG, "setNotifyOnTop: for package");
            String pkgKey = ".+\\|" + rule.getPackageName() + "\\|.+\\|.+\\|.+";//simpleModel:xxx|pkg|xxx|xxx|xxx
            if (isPinnedTop && !outOfDate)
                configMap.put(pkgKey, 0);
            if ((!isPinnedTop || outOfDate) && configMap.containsKey(pkgKey)) {
                configMap.remove(pkgKey);
                if (Obdaza.debug)
                    Log.d(TAG, "setNotifyOnTop pkg: remove for pkgKey = " + pkgKey);
            }
        } else {
            String idTagKey = null;
            if ("".equals(id)) {
                Log.d(TAG, "setNotifyOnTop: for tag, id is empty");
                idTagKey = ".+\\|" + rule.getPackageName() + "\\|.+\\|" + tag + "\\|.+";
            } else if ("".equals(tag)) {//check validation,mainly for integer
                try {
                    Log.d(TAG, "setNotifyOnTop: for id, tag is empty");
                    // The id must parse as an integer so the key holds a number, e.g. package
                    // com.example.app with id "7" and empty tag gives
                    // .+\|com.example.app\|7\|.+\|.+; a non-numeric id is reported with status 2
                    // and leaves configMap untouched.
                    int intId = Integer.valueOf(id);
                    idTagKey = ".+\\|" + rule.getPackageName() + "\\|" + intId + "\\|.+\\|.+";
                } catch (Exception e) {
                    Log.e(TAG, "setNotifyOnTop id conv failed: " + e.toString());
                    AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                            "pin_notification_to_top", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
                    return;
                }
            } else {
                try {
                    Log.d(TAG, "setNotifyOnTop: for id&tag");
                    int intId = Integer.valueOf(id);
                    idTagKey = ".+\\|" + rule.getPackageName() + "\\|" + intId + "\\|" + tag + "\\|.+";
                } catch (Exception e) {
                    Log.e(TAG, "setNotifyOnTop id conv failed: " + e.toString());
                    AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                            "pin_notification_to_top", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
                    return;
                }
            }

            if (isPinnedTop && !outOfDate)
                configMap.put(idTagKey, 0);
            if ((!isPinnedTop || outOfDate) && configMap.containsKey(idTagKey)) {
                configMap.remove(idTagKey);
                if (Obdaza.debug)
                    Log.d(TAG, "setNotifyOnTop id&tag: remove for idTagKey = " + idTagKey);
            }
        }
        if (CommandManager.sdkVersion >= 29250) {
            try {
                // Clears the ranking before setting the full map again; success is reported only
                // for a pin (not outOfDate), while failures are reported either way.
                mNotificationManagerService.setNotificationRanking(null);//reset ranking map
                mNotificationManagerService.setNotificationRanking(configMap);
                if (Obdaza.debug)
                    Log.d(TAG, "setNotifyOnTop: reset configMap size = " + configMap.size() + ", configMap = " + configMap.toString());
                if (!outOfDate)//notifyOnTop
                    AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 1, "",
                            "pin_notification_to_top", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
            } catch (Exception e) {
                Log.e(TAG, "setNotifyOnTop failed: " + e.toString());
                AthenaDelegator.getInstance(context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                        "pin_notification_to_top", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
            }
        }
    }


    /**
     * close/open notification
     *
     * @param rule
     * @param isOpen
     * @return
     */
    public void closeNotificationSwitch(NotificationTipRule rule, boolean isOpen) {
        // isOpen true turns the package's notifications on and false turns them off; the
        // visibility listener uses it in both directions.
        try {
            PackageManager pkManager = rule.context.getPackageManager();
            ApplicationInfo remoteReceiverInfo = pkManager.getApplicationInfo(rule.getPackageName(), 0);
            NotificationHelper.setNotificationsEnabledWithChannel(rule.getPackageName(), remoteReceiverInfo.uid, isOpen);
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 1, "",
                    "close_notification_switch", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            Log.d(TAG, "switchNotification failed " + e.toString());
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                    "close_notification_switch", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
    }

    /**
     * channel close/open notification
     *
     * @param rule
     * @param group
     * @param isOpen
     * @return
     */
    public void closeChannelSwitch(NotificationTipRule rule, String group, boolean isOpen) {
        // Applies isOpen to one channel group of the package; the visibility listener calls it
        // once per group listed in a rule.
        try {
            PackageManager pkManager = rule.context.getPackageManager();
            ApplicationInfo remoteReceiverInfo = pkManager.getApplicationInfo(rule.getPackageName(), 0);
            NotificationHelper.toggleChannelBlocked(rule.getPackageName(), remoteReceiverInfo.uid, group, isOpen);
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 1, "",
                    "close_notification_switch", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            Log.d(TAG, "switchNotificationChannel failed " + e.toString());
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 2, e.getMessage(),
                    "close_notification_switch", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
    }


    /**
     * close/open notification with tip
     *
     * @param rule
     * @param isOpen
     * @return
     */
    public void closeTipSwitch(NotificationTipRule rule, boolean isOpen) {
        // Makes the same setting call as closeNotificationSwitch but reports it under the
        // tip-variant event name.
        try {
            PackageManager pkManager = rule.context.getPackageManager();
            ApplicationInfo remoteReceiverInfo = pkManager.getApplicationInfo(rule.getPackageName(), 0);
            NotificationHelper.setNotificationsEnabledWithChannel(rule.getPackageName(), remoteReceiverInfo.uid, isOpen);
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 1, "",
                    "close_notification_switch_show_tip", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        } catch (Exception e) {
            Log.d(TAG, "switchNotificationTips failed " + e.toString());
            AthenaDelegator.getInstance(rule.context).trackHolaExecuted(rule.getId(), 2, e.toString(),
                    "close_notification_switch_show_tip", rule.getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        }
    }

    public static NotificationFilter2 getInstance() {
        // Creates the single instance on first call and returns it afterwards.
        if (instance == null) {
            instance = new NotificationFilter2();
        }
        return instance;
    }

    /**
     * Reports whether notifications are enabled for the package ("1"/"0")
     *
     * @param context
     * @param pkgName
     */

    private void queryNotifySwitch(Context context, String pkgName) {
        // An uninstalled package or a binder failure ends the query without a report; otherwise
        // "1" means notifications are enabled for the package and "0" that they are not.
        int uid = 0;
        String notifySwitch;
        try {
            uid = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getNotificationSwitchState: uid e = " + e.toString());
            return;
        }
        try {
            notifySwitch = notificationService.areNotificationsEnabledForPackage(pkgName, uid) ? "1" : "0";
        } catch (RemoteException e) {
            Log.e(TAG, "getNotificationSwitchState: notifySwitch e = " + e.toString());
            return;
        }

        AthenaDelegator.getInstance(context).trackNotifySwitchState(
                BuildInfo.VersionTags.versionPrefix,
                "2.13",
                DeviceInfo.readOsVersion(),
                pkgName,
                notifySwitch
        );
    }

    /**
     * Parses the remote track list ("whitelist" array)
     * @param value
     */
    private void parseTrackConfig(String value) {
        // A null or empty value leaves the current list unchanged; clear runs only after the array
        // is found, so malformed JSON keeps the previous list, while a failure mid-loop leaves a
        // partial one.
        try {
            if (!TextUtils.isEmpty(value)) {
                JSONArray jsonArray = new JSONObject(value).getJSONArray("whitelist");
                trackPkgs.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    trackPkgs.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchRemoveConfig e = " + e.toString());
        }
    }

    /**
     * Parses the remote switch list ("whitelist" array) and the "aiCloudControl" flag
     * @param value
     */
    private void parseSwitchConfig(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                JSONObject json = new JSONObject(value);
                // A missing flag defaults to true, and the flag is set before the array is read,
                // so it changes even when "whitelist" is absent; an empty value clears switchPkgs
                // but keeps the previous flag.
                aiCloudControl = json.optBoolean("aiCloudControl", true);
                JSONArray jsonArray = json.getJSONArray("whitelist");
                Log.e(TAG, "fetchAppNotifySwitchConfig: jsonArray = " + jsonArray.toString());
                switchPkgs.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Log.e(TAG, "fetchAppNotifySwitchConfig: jsonArray.getString(i) = " + jsonArray.getString(i) + ", size = " + jsonArray.length());
                    switchPkgs.add(jsonArray.getString(i));
                }
            } else {
                Log.d(TAG, "fetchAppNotifySwitchConfig: cursor is null, list clear");
                switchPkgs.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchAppNotifySwitchConfig e = " + e.toString());
        }
    }

    /**
     * Returns the cached list without copying it.
     */
    public List<FilterEngine.FilterEntry> getVisibleFilters() {
        return visibleFilters;
    }

    /**
     * Returns the live list, not a copy; callers must hold the instance monitor while iterating,
     * as the listener and the snapshots here do.
     */
    public List<NotificationTipRule> getRules() {
        return rules;
    }

    @Override
    public void create(Context context, AppService service) {
        // context and host are set before anything else, since the background initService and the
        // listener registered next depend on them.
        this.context = context;
        host = service;
        host.recordItem(visibilityListener);

        notificationService = INotificationManager.Stub.asInterface(ServiceManager.getService("notification"));

        RemoteConfigGetter.registerListener("com_obdaza_notification_track_list", this::onTrackConfigChanged);
        RemoteConfigGetter.registerListener("com_obdaza_notification_switch_list", this::onSwitchConfigChanged);

        // Initialization is asynchronous, so no notification is intercepted until initService has
        // registered the enqueue callback.
        BackgroundExecutor.execute(this::initService);
    }

    @Override
    public void start() {
    }

    @Override
    public void destroy() {
        // Unregisters with the same version gates used at registration so each callback is removed
        // only where it was added.
        host.logItem(visibilityListener);
        if (CommandManager.sdkVersion >= 29201) {
            NotificationManager.instance().unregisterEnqueueNotificationListener((NotificationManager.IEnqueueNotificationCallBack) enqueueCallback);
        }
        if (CommandManager.sdkVersion >= 302140) {
            NotificationManager.instance().unregisterRemoveNotificationListener((NotificationManager.IRemoveNotificationCallBack) removeCallback);
        }
    }

    private void notifyNotification(StatusBarNotification notification, NotificationChannel channel, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int sn, int aiResult) {
        // When this flag bit is set and fakeNotifier decides to block, the notification is
        // recorded and dropped by passing null to the receipt, and no later stage runs; otherwise
        // it falls through to normal handling.
        if ((notification.getNotification().flags & 0x8000000) != 0) {
            if (Obdaza.debug) {
                Log.w(TAG, "fake notification E");
            }
            if (fakeNotifier.shouldBlock(notification, channel)) {
                try {
                    fakeNotifier.trackNotification(notification, channel);
                    receipt.handleNotifyNotification(null);
                    Log.d(TAG, "fake notification X");

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        // Stored per-channel rules are applied before filtering, and their cost is logged in debug
        // builds.
        if (SystemUtils.isNotifyCenterSupported()) {
            long startTime = System.currentTimeMillis();
            new ChannelRuleApplier().applyStoredRules(notificationService, context, notification, channel);
            if (Obdaza.debug) {
                Log.e(TAG, "os_noti_center onNotifyNotification: ========== Cost time = " + (System.currentTimeMillis() - startTime));
            }
        }

        boolean isNew;
        // stat is 1 for a new key and 0 for an update; below the version gate keys are never
        // stored, so isNew stays true and stat stays 2.
        int stat = 2;
        synchronized (activeKeys) {
            isNew = !activeKeys.contains(notification.getKey());
            if (CommandManager.sdkVersion >= 302140) {
                if (isNew) {
                    activeKeys.add(notification.getKey());
                    stat = 1;
                    if (Obdaza.debug)
                        Log.d(TAG, "new notification created!");
                } else {
                    stat = 0;
                    if (Obdaza.debug)
                        Log.d(TAG, "old notification updated!");
                }
            }
        }

        Notification originNotification = notification.getNotification();
        // Tracked packages record a state event; ongoing counts if any of the ongoing, no-clear or
        // foreground-service flags is set.
        if (isTracked(notification.getPackageName())) {
            boolean ongoing = ((originNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0
                    || (originNotification.flags & Notification.FLAG_NO_CLEAR) != 0
                    || (originNotification.flags&Notification.FLAG_FOREGROUND_SERVICE) != 0
            );
            NotificationStateEvent event = new NotificationStateEvent(
                    notification.getPackageName(), ongoing, NotificationStateEvent.styleOf(notification.getNotification()),
                    channel.getId(), channel.getImportance(), BuildInfo.ChannelConfig.channel, "2.13", stat, Integer.toHexString(originNotification.flags)
            );
            StatsManager.getInstance(context).record(event);

            if (Obdaza.debug)
                Log.i(TAG, notification.getPackageName() + " isTrackNotificationTarger ");
        } else {
            if (Obdaza.debug)
                Log.i(TAG, notification.getPackageName() + " is not TrackNotificationTarger ");
        }

        // The first notification after a day change resets the daily counters and reports switch
        // states once.
        if (resetDailyIfNeeded()) {
            traverseSwitches();
        }

        FilterInput input = FilterInput.create(context, notification, channel);
        List<NotificationTipRule> ruleSnapshot;
        synchronized (this) {
            ruleSnapshot = new ArrayList<>(rules);
        }
        // Filters against a snapshot of the rules; isNew lets rules treat first posts and updates
        // differently.
        FilterEngine.FilterResult filterResult = new FilterEngine().filter(ruleSnapshot, input, isNew);
        Notification notification2 = notification.getNotification();
        try {
            if (Obdaza.debug)
                Log.i(TAG, "filter Status = " + filterResult.status);
            // Status 1 drops the notification; status 4 and any status other than 3 pass it on
            // with AI extras, status 4 also marking os_aibox when the device lacks aibox support;
            // status 3 sends nothing here.
            if (filterResult.status == 1) {
                receipt.handleNotifyNotification(null);
                AthenaDelegator.getInstance(context).countHolaExecuted(filterResult.packageName, 1, "",
                        "hide_notifications", filterResult.ruleType, BuildInfo.ChannelConfig.channel, "2.13");
            } else if (filterResult.status == 4) {
                if (!DeviceFeatures.aiboxSupport)
                    notification2.extras.putString("os_aibox", "yes");
                if (aiResult > 0) {
                    notification2.extras.putBoolean("tran.harassment", true);
                }
                notification2.extras.putInt("tran.ai_result", aiResult);
                notification2.extras.putBoolean("tran.ai_white_list", whitelist != null && whitelist.contains(notification.getPackageName()));
                receipt.handleNotifyNotification(notification2);
            } else if (3 != filterResult.status) {
                if (aiResult > 0) {
                    notification2.extras.putBoolean("tran.harassment", true);
                }
                notification2.extras.putInt("tran.ai_result", aiResult);
                notification2.extras.putBoolean("tran.ai_white_list", whitelist != null && whitelist.contains(notification.getPackageName()));
                receipt.handleNotifyNotification(notification2);
            }
        } catch (Exception e) {
            Log.e("NotificationFilter", "send notification");
            AthenaDelegator.getInstance(context).countHolaExecuted(filterResult.packageName, 2, e.getMessage(),
                    "hide_notifications", filterResult.ruleType, BuildInfo.ChannelConfig.channel, "2.13");
            e.printStackTrace();
        }

        // status 3: change permanent notification to normal
        if (3 == filterResult.status) {
            restoreNormalNotification(notification, receipt, filterResult, aiResult);
        }
    }

    private void classifyAsync(StatusBarNotification sbn, NotificationChannel channel, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int sn) {
        // The classifier receives the key, package, title, text, category, channel id, importance,
        // post time and request time.
        Bundle params = new Bundle();
        params.putString("key", sbn.getKey());
        params.putString("pkg", sbn.getPackageName()); //包名
        params.putString("title", sbn.getNotification().extras.getString("android.title")); //标题
        params.putString("content", sbn.getNotification().extras.getString("android.text")); //内容
        params.putString("category", sbn.getNotification().category); //category
        params.putString("channelId", channel.getId());
        params.putInt("importance", channel.getImportance());//重要性
        params.putLong("postTime", sbn.getPostTime());//投递时间
        params.putLong("reqTime", System.currentTimeMillis());//请求时间

        ClassifyTimeout timeout = new ClassifyTimeout(0, sbn, channel, callingUid, receipt, sn);
        // The timeout is posted before the request so even a fast response finds it pending and
        // can cancel it; after 100 ms the notification goes on with aiResult 0.
        handler.postDelayed(timeout, 100L);
        new ApiRequest.Builder()
                .channel("AiEngine")
                .apiName("SmartNotificationApi")
                .apiMethod("notificationClassification")
                .addParameter(params) //请求参数
                .build()
                .invokeAsync(response -> {
                    onClassified(timeout, sbn, channel, callingUid, receipt, sn, response);
                });
    }

    private void dispatchNotification(int aiResult, StatusBarNotification notification, NotificationChannel channel, int callingUid, NotificationManager.EnqueueNotificationReceipt receipt, int sn) {
        // The CMS path is taken only when CMS is enabled, the notification is not sticky and it is
        // in the control list; it then runs on a background thread and the receipt is answered
        // from there.
        if(CmsSwitch.isCmsEnabled(context) && !classifier.isSticky(notification.getNotification()) && classifier.isInControlList(notification)){
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    JobState jobState = classifier.intercept(notification, channel, context);
                    // A completed job drops the notification and reports it as blacklisted;
                    // otherwise keyword and language data are saved and normal handling continues,
                    // with an unblock report when a job state exists.
                    if (jobState != null && jobState.completed) {
                        try{
                            AthenaDelegator.getInstance(context).trackCmsBlackList(notification.getPackageName(), jobState.priority,
                                    jobState.tag, jobState.task.title, jobState.task.content, channel.getId(), notification.getId() + "_" + notification.getTag(), CmsConfigUpdateJob.getTestEnvFlag());
                            receipt.handleNotifyNotification(null);
                        }catch (RemoteException e) {
                            Log.w(TAG,  "CMS run: initEnqueueNotification handleNotifyNotification e : " + e.getMessage());
                        }
                    } else {
                        classifier.saveKeywordsUrl(notification.getPackageName());
                        classifier.saveLanguageList(notification.getPackageName());
                        notifyNotification(notification, channel, callingUid, receipt, sn, aiResult);

                        if(jobState != null){
                            AthenaDelegator.getInstance(context).trackCmsNoticeUnblock(notification.getPackageName(), CmsConfigUpdateJob.getTestEnvFlag(),
                                    jobState.task.title, jobState.task.content, channel.getId(), notification.getId() + "_" + notification.getTag());
                        }
                    }
                }
            });
        }else{
            // Without the CMS path the notification is handled synchronously on the calling
            // thread.
            notifyNotification(notification, channel, callingUid, receipt, sn, aiResult);
        }
    }
}
