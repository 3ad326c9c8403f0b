/*
 * Decides whether a posted notification is blocked, using rules read from a remote config key and
 * held in an inner RuleStore, and reports notifications to the tracking delegator. RuleStore
 * parses the config JSON into a bit mask of enabled features, a package and channel block list,
 * and per-package count limits. Counts for those limits live in AppLimitDatabase, so they outlast
 * restarts while the config text is unchanged. The config is parsed once on the background handler
 * after construction and again each time the remote listener fires. parseConfig and every check
 * are synchronized on the RuleStore, so a check sees either the old rule set or the new one.
 */
package app.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import app.event.NotificationStateEvent;
import notification.limit.AppLimitDatabase;

public class NotificationFilter {
    /**
     * Static, so a config that sets debug changes logging for every NotificationFilter instance,
     * and setDebug passes it on to the database.
     */
    private static boolean debugEnabled = false;
    private final Context appContext;
    private final RuleStore ruleStore;


    public NotificationFilter(Context context) {
        appContext = context.getApplicationContext();
        this.ruleStore = new RuleStore(context);
    }


    /**
     * Builds a record stamped with the current wall-clock time. If the switch bit is clear, it
     * returns true before either list is read. Otherwise it checks the package list and then the
     * count limit, each only when its own bit is set. The count check can change stored counts, so
     * it runs only when the package list did not match.
     */
    public boolean shouldBlock(StatusBarNotification sbn, NotificationChannel nc) {
        NotifyRecord record = new NotifyRecord();
        record.packageName = sbn.getPackageName();
        record.channelId = nc.getId();
        record.time = System.currentTimeMillis();

        if(!ruleStore.isSwitchEnabled())
        {
            Log.d("FakeNotification", "fake notification disabled");
            return true;
        }

        if(ruleStore.isLimitListEnabled() && ruleStore.checkPkgLimit(record) )
        {
            Log.d("FakeNotification", "fake notification limit pkg");
            return true;
        }

        if(ruleStore.isLimitNumEnabled() && ruleStore.checkNumLimit(record))
        {
            Log.d("FakeNotification", "fake notification limit application number");
            return true;
        }

        return false;
    }

    /**
     * Null inputs are logged and ignored. Otherwise importance and style are worked out from the
     * notification and sent with the package and channel.
     */
    public void trackNotification(StatusBarNotification sbn, NotificationChannel nc) {

        if (sbn == null || nc == null || sbn.getNotification() == null) {
            Log.e("FakeNotification","handleCloudTrack exception for null object");
            return;
        }

        String pkg = sbn.getPackageName();
        String channel = nc.getId();
        Notification notification = sbn.getNotification();
        int importance = NotificationStateEvent.importanceOf(notification);
        int style = NotificationStateEvent.styleOf(notification);

        AthenaDelegator.getInstance(appContext).trackFakeNotificationBlock(pkg, importance, style, channel);
    }


    class AppLimitItem {
        String packageName;
        String[] channelIds;

        /**
         * The ch value is a comma-separated list. For example, " a,b" trims to "a,b" and splits
         * into a and b. An empty value leaves channelIds null, so every channel of the package
         * matches.
         */
        public AppLimitItem(JSONObject obj) {
            packageName = SystemUtils.getStringSafe(obj, "pkg");
            String channelId = SystemUtils.getStringSafe(obj, "ch");
            channelIds = TextUtils.isEmpty(channelId) ? null : channelId.trim().split(",");
        }

        @Override
        public String toString() {
            return "AppLimitListItem{" +
                    "packageName='" + packageName + '\'' +
                    ", channelIds=" + Arrays.toString(channelIds) +
                    '}';
        }
    }

    class NotifyRecord {
        String packageName;
        String channelId;
        long time;
    }

    /**
     * Rule state shared by the background thread that parses config and the threads that check
     * notifications.
     */
    class RuleStore {
        private Context context;
        private AppLimitDatabase db;
        private int flags;
        private ArrayList<AppLimitItem> limitList = new ArrayList<>();
        private ArrayList<notification.limit.AppLimitItem> numLimitList = new ArrayList<>();

        public RuleStore(Context context) {
            this.db = new AppLimitDatabase(context);
            this.context = context;

            // Starts with only the switch bit set, so until a config is parsed the switch is on
            // and both lists are off.
            flags = 0x0010;
            // The listener parses again whenever the remote value changes. The first value is read
            // below on the background handler, so that read and parse happen off the constructing
            // thread.
            RemoteConfigGetter.registerListener("com_obdaza_sys_noti_config", (key, value)->{
                onConfigChanged(key, value);
            });

            BackgroundExecutor.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    parseConfig(RemoteConfigGetter.getConfig(context, "com_obdaza_sys_noti_config"));
                }
            });
        }

        /**
         * Warns when a parse took more than 15 ms of elapsed real time.
         */
        private void logElapsed(long startTime) {
            long passed = SystemClock.elapsedRealtime() - startTime;
            if(passed > 15) {
                Log.w("FakeNotification","check fake notification rule take too long more than 15, actualTime=" + passed);
            }
        }

        /**
         * Compares the new text with the last config text stored in preferences. That text is only
         * written when a count list is present and the text differs.
         */
        private boolean isConfigChanged(Context context, String current) {
            String old = SystemUtils.getPrefString(context, "com_obdaza_sys_noti_config", "sys_noti_config");
            return !old.equals(current);
        }

        private void onConfigChanged(String key, String value) {
            parseConfig(value);

        }

        /**
         * Returns flags to the switch-only default and empties both lists, so a key missing from
         * the next config turns its list off and leaves the switch on.
         */
        private void resetData() {
            Log.v("FakeNotification", "resetData");
            flags = 0x0010;

            if(limitList.size() > 0) {
                limitList.clear();
            }

            if(numLimitList.size() > 0) {
                 numLimitList.clear();
            }
        }

        private void setDebug(boolean state) {
            if(debugEnabled != state) {
                debugEnabled = state;
            }

            if(db != null) {
                db.setDebug(debugEnabled);
            }

            Log.v("FakeNotification", "switch DEBUG ON or OFF = " + debugEnabled);
        }

        /**
         * Every parse starts from reset data. An empty config leaves the switch on and both lists
         * empty, and a JSONException part way through keeps whatever was parsed before it.
         * Example: {"sys_noti_limit_list":[{"pkg":"a"}]} turns 0x0010 into 0x0030 and adds one
         * item.
         */
        private synchronized void parseConfig(String updateJson) {
            if(debugEnabled) {
                Log.d("FakeNotification", "updateJson content = " + updateJson);
            }

            final long startTime = SystemClock.elapsedRealtime();

            try {
                resetData();
                if (TextUtils.isEmpty(updateJson)) {
                    Log.w("FakeNotification", "updateJson is null");
                    return;
                }
                JSONObject result = new JSONObject(updateJson);
                if(result.has("debug")) {
                    setDebug(SystemUtils.getIntSafe(result, "debug") == 1);
                }

                if(debugEnabled) {
                    Log.d("FakeNotification", "updateJson content =" + updateJson);
                }

                if (result.has("sys_noti_switch")) {
                    if(debugEnabled) Log.d("FakeNotification", "KEY_SWITCH");
                    int switchEnable = SystemUtils.getIntSafe(result, "sys_noti_switch");

                    if (switchEnable == 1) {
                        flags = flags | 0x0010;
                    } else {
                        flags = flags & ~0x0010;
                    }
                }

                if (result.has("sys_noti_limit_list")) {
                    if(debugEnabled) Log.d("FakeNotification", "KEY_LIMIT_LIST");

                    // A missing or empty array leaves the list bit clear. Entries without a
                    // package are skipped, but the bit is already set by then.
                    JSONArray jsonArray = SystemUtils.getJsonArraySafe(result, "sys_noti_limit_list");
                    int listSize = jsonArray == null ? 0 : jsonArray.length();

                    if (listSize > 0) {
                        //enable limit app list
                        flags = flags | 0x0020;

                        for (int i = 0; i < listSize; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            AppLimitItem item = new AppLimitItem(object);
                            if (TextUtils.isEmpty(item.packageName)) {
                                Log.w("FakeNotification", "LimitList find null package");
                                continue;
                            }

                            limitList.add(item);
                            if(debugEnabled) Log.d("FakeNotification", item.toString());
                        }
                    }
                }


                if (result.has("sys_noti_limit_num_list")) {
                    // This array is read with getJSONArray, so a value that is not an array throws
                    // and ends the parse in the JSONException handler.
                    JSONArray jsonArray = result.getJSONArray("sys_noti_limit_num_list");

                    int numSize = jsonArray.length();
                    if(debugEnabled) Log.d("FakeNotification", "KEY_LIMIT_NUM_LIST numSize=" + numSize);

                    if (numSize > 0) {

                        //enable limit number list
                        flags = flags | 0x0080;
                        // Stored counts are wiped only when the whole config text changed. An
                        // unchanged config, such as a parse after restart, keeps the counts in the
                        // database.
                        boolean isChanged = isConfigChanged(context, updateJson);
                        if(isChanged) {
                            //if config new, update preference and clear
                            SystemUtils.putPrefString(context, "com_obdaza_sys_noti_config", "sys_noti_config", updateJson);
                            db.deleteAll();
                        }

                        for (int i = 0; i < numSize; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            notification.limit.AppLimitItem item = new  notification.limit.AppLimitItem(object);
                            if (TextUtils.isEmpty(item.packageName)) {
                                Log.w("FakeNotification", "LimitNumList find null package");
                                continue;
                            }

                            // A new config starts each package at count zero with its window
                            // starting now. Otherwise the stored row replaces the parsed item, and
                            // the parsed item is kept only when no row is found.
                            if(isChanged) {
                                item.setCount(0);
                                item.setStartTime(System.currentTimeMillis());
                                //add new item
                                db.addItem(item);
                            }
                            else {
                                //query stored app limit item
                                notification.limit.AppLimitItem result2 = db.queryItem(item.packageName);
                                if(result2 != null) {
                                    item = result2;
                                } else {
                                    Log.e("FakeNotification","query exception");
                                }
                            }

                            if(debugEnabled) Log.d("FakeNotification", "item="+item.toString());
                            numLimitList.add(item);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            logElapsed(startTime);
        }

        /**
         * These bit tests read flags under the same lock parseConfig holds.
         */
        public synchronized boolean isLimitListEnabled() {
            return (flags & 0x0020) != 0;
        }

        public synchronized boolean isLimitNumEnabled() {
            return (flags & 0x0080) != 0;
        }

        public synchronized boolean isSwitchEnabled() {
            return (flags & 0x0010) != 0;
        }


        /**
         * A non-positive number or period blocks outright. Within the window, the first matching
         * item decides.
         */
        public synchronized boolean checkNumLimit(NotifyRecord record) {

            if(record == null ||TextUtils.isEmpty(record.packageName) || numLimitList.size() <= 0) {
                return  false;
            }

            for (notification.limit.AppLimitItem item : numLimitList) {
                String pkg = item.packageName;
                if (TextUtils.isEmpty(pkg)) continue;

                if (pkg.equals(record.packageName)) {
                    if (item.number <= 0) {
                        Log.w("FakeNotification", "LimitNum number <=0 of Intercepted");
                        return true;
                    }

                    if (item.period <= 0) {
                        Log.w("FakeNotification", "LimitNum period <=0 of Intercepted");
                        return true;
                    }

                    if (item.isWithinPeriod(record.time)) {
                        // While isUnderLimit holds, the notification is counted, persisted and
                        // let through; otherwise it is blocked.
                        if(item.isUnderLimit()) {
                            item.setCount(item.getCount() + 1);
                            db.updateCount(record.packageName, item.getCount());
                            return false;
                        }

                        return true;
                    } else {
                        //update
                        Log.d("FakeNotification", "update app limit number of time");
                        // A post outside the current window opens a new one: the count restarts at
                        // 1 for this post, the start time becomes now and the row is rewritten.
                        // The loop then goes on, and with no other match the post passes.
                        item.setCount(1);
                        item.setStartTime(System.currentTimeMillis());
                        db.updateItem(item);
                    }

                }
            }

            return false;
        }

        /**
         * A matching package with no channel ids blocks every channel; otherwise only a listed
         * channel blocks. Example: an item for package a with ch "x,y" blocks a on channel y but
         * not on z. The first item with that package decides, and later duplicates are never
         * checked.
         */
        public synchronized boolean checkPkgLimit(NotifyRecord record) {
            if(record == null ||TextUtils.isEmpty(record.packageName) || limitList.size() <= 0) {
                return  false;
            }
            for (AppLimitItem item : limitList) {
                String pkg = item.packageName;
                if(TextUtils.isEmpty(pkg)) continue;

                if(pkg.equals(record.packageName)) {
                    String[] ids = item.channelIds;
                    if(ids == null || ids.length == 0) {
                        return true;
                    }

                    //if channel id matched, return true
                    for (String id  : ids) {
                        if(TextUtils.isEmpty(id)) continue;
                        if(id.equals(record.channelId)) {
                            return  true;
                        }
                    }

                    return false;
                }
            }

            return false;
        }
    }
}
