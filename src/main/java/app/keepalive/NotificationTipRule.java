/*
 * Reads named rule entries from the command details into rule objects and flags, then applies them
 * through NotificationFilter2 while the client time window is open. parseRules fills the fields;
 * executeRuleNow closes or reopens notification switches, keeps the visible filter list, pins to
 * top and sets dots, then saves. onSaving and onStateRestored carry the tip count and the
 * confirmed, executed and over flags through a Bundle, so onUpdated can rebuild the rule objects
 * without losing them. isSkippable may show a confirmation dialog; its callbacks confirm rules or,
 * once the tip count reaches its maximum, call maybeShowTip, which sets state 0 only when no rule
 * blocks it.
 */
package app.keepalive;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obdaza.hola.R;
import com.transsion.app.NotificationManager;

import app.guard.CommandManager;
import app.guard.HolaCommand;
import app.guard.NotificationFilter2;

import app.filter.FilterEngine;

import app.dialog.TipActionCallback;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each rule-object field stays null unless its entry name appears in the details, and most code
 * below branches on that null check.
 */
public class NotificationTipRule extends HolaCommand {
    public CloseNotificationRule closeRule; // 禁止专用通道
    public OpenNotificationRule openRule; // 解禁专用通道
    public NotificationDotsRule dotsRule; // 通知角标不提醒
    public NotificationToBoxRule toBoxRule; // 将指定的通知转到盒子后台
    public FilterTipRule filterTipRule; // 提示确认后转到盒子
    public HideNotificationRule hideRule; // 将指定的通知在状态栏不予显示
    /**
     * Only the value 1 has an effect: it enables the access-keeping step in executeRuleNow and
     * blocks maybeShowTip.
     */
    public int holdThirdAccess;  //保持第三方通知访问权限
    /**
     * Only compared with 1, in maybeShowTip, where it blocks the state change.
     */
    public int permanentToNormal;  //固定通知转成普通通知
    public TopNotificationRule topRule; // 通知置顶
    public int maxTipDisplays;
    /**
     * Set to 0 each time a tip dialog is shown and in resetState. For any non-negative minNum, a
     * value of 0 closes the minNum < tipCountLimit gate in isSkippable.
     */
    public int tipCountLimit;
    public int minNum;

    public ArrayList<String> pendingNames = new ArrayList<>();
    /**
     * Counts tip dialogs shown. It is saved under "mShowTipTimes" and is not cleared by
     * resetState, so it survives updates.
     */
    private int showTipTimes = 0;
    /**
     * Taken from max_showtips_time of whichever show_tip entry was parsed last. It is shared by
     * the close tip and the filter tip.
     */
    private int maxShowTipTimes = 0;
    /**
     * Kept so the filter-tip confirm callback can call notifyCommandChanged.
     */
    CommandManager host;
    public NotificationTipRule(CommandManager host, JSONObject rule) {
        super(host, rule);
        this.host = host;
        parseRules();
    }

    private void executeRuleNow(){
        FilterEngine checker = new FilterEngine();

        // Saving into a fresh Bundle and restoring from it writes each saved flag back onto the
        // current rule objects, and runs the base class's save and restore pair as well.
        Bundle bundle = new Bundle();
        onSaving(bundle);
        onStateRestored(bundle);

        Log.d("TPMS", "excuteRuleImmediately");
        // The close step runs only once closeRule is confirmed. The direct
        // close_notification_switch entry confirms it at parse time, while the show_tip entry
        // waits for the user to confirm the dialog.
        if (closeRule != null && closeRule.confirmed
                && checker.isInTimeRange(getClientExeStartTime(), getClientExeEndTime())) {
            if (closeRule.value == 1 && !closeRule.isExecuted()) {
                if (closeRule.group != null && closeRule.group.size() > 0) {
                    // setExecuted acts only on a change. With group [a, b], closing channel a
                    // flips the flag and calls maybeShowTip once; closing b then calls setExecuted
                    // with no further effect.
                    for (String groupId : closeRule.group) {
                        NotificationFilter2.getInstance().closeChannelSwitch(this, groupId, false);
                        closeRule.setExecuted(true);
                    }
                } else {
                    // With no group list, the app's whole notification switch is closed instead of
                    // single channels.
                    NotificationFilter2.getInstance().closeNotificationSwitch(this, false);
                    closeRule.setExecuted(true);
                }
            }
        }

        // openRule has no confirmed flag, so only the time window, a value of 1 and the executed
        // flag gate it. The true argument reopens what the close step shut.
        if (openRule != null && checker.isInTimeRange(getClientExeStartTime(), getClientExeEndTime())) {
            if (openRule.value == 1 && !openRule.isExecuted()) {
                if (openRule.group != null && openRule.group.size() > 0) {
                    for (String groupId : openRule.group) {
                        NotificationFilter2.getInstance().closeChannelSwitch(this, groupId, true);
                        openRule.setExecuted(true);
                    }
                } else {
                    NotificationFilter2.getInstance().closeNotificationSwitch(this, true);
                    openRule.setExecuted(true);
                }
            }
        }
        // An empty filter list is replaced with null, so the step below treats an empty list and a
        // missing list alike and builds a new one.
        if (null == NotificationFilter2.getInstance().getVisibleFilters() || NotificationFilter2.getInstance().getVisibleFilters().size() == 0) {
            NotificationFilter2.getInstance().setVisibleFilter(null);
        }

        if (holdThirdAccess == 1 && checker.isInTimeRange(getClientExeStartTime(), getClientExeEndTime())) {
            FilterEngine.FilterEntry executePkg = checker.new FilterEntry(getId(),getPackageName(),getCommandVersion());
            // A record is added only when absent, so repeated runs neither add it twice nor
            // request access again. A null filter list is set to a new one holding the record.
            if (NotificationFilter2.getInstance().getVisibleFilters() == null) {
                List<FilterEngine.FilterEntry> visibleFilters = new ArrayList<>();
                visibleFilters.add(executePkg);
                NotificationFilter2.getInstance().setVisibleFilter(visibleFilters);
            } else if (!NotificationFilter2.getInstance().getVisibleFilters().contains(executePkg)) {
                NotificationFilter2.getInstance().getVisibleFilters().add(executePkg);
                NotificationFilter2.getInstance().holdAccessPermission(NotificationFilter2.getInstance().getVisibleFilters(),executePkg);
            }
        }

        // Besides the time window, pinning also requires CommandManager.sdkVersion to be at least
        // 29250.
        if (topRule != null && checker.isInTimeRange(getClientExeStartTime(), getClientExeEndTime()) && CommandManager.sdkVersion >= 29250) {
            NotificationFilter2.getInstance().setNotifyOnTop(NotificationManager.instance(), this, false);
        }

        if (dotsRule != null && checker.isInTimeRange(getClientExeStartTime(), getClientExeEndTime())) {
            NotificationFilter2.getInstance().setNotifyDots(this);
        }
        // Runs last, after every executed flag above has been set.
        saveToFile();
    }

    /**
     * Each map is matched by its "name" entry, and a later entry of the same kind replaces the
     * earlier rule object. A map without "name" ends parsing of all remaining entries, because the
     * loop returns rather than continuing.
     */
    private void parseRules(){
        if (commandDetails == null) return;
        for (Map rule : commandDetails) {
            if (!rule.containsKey("name")) return;
            String name = (String) rule.get("name");
            // The value must be an Integer when present; a missing value becomes 0.
            int value = rule.containsKey("value") ? (Integer) rule.get("value") : 0;
            switch (name) {
                // Unlike close_notification_switch, this entry leaves closeRule unconfirmed, so
                // executeRuleNow skips it until the dialog is confirmed. minNum and
                // maxShowTipTimes are shared with the filter-tip entry, so whichever entry comes
                // last sets them.
                case "close_notification_switch_show_tip": {
                    closeRule = new CloseNotificationRule();
                    closeRule.value = value;
                    Object minNum = rule.get("minNum");
                    this.minNum = minNum == null ? 0 : (Integer) minNum;
                    Object tipCountLimit = rule.get("max_showtips_time");
                    this.maxShowTipTimes = tipCountLimit != null ? (Integer) tipCountLimit : 0;
                    break;
                }

                case "close_notification_switch": {
                    closeRule = new CloseNotificationRule();
                    // Confirmed at parse time, so no dialog is needed before executeRuleNow closes
                    // the switch.
                    closeRule.confirmed = true;
                    closeRule.value = value;
                    Object group = rule.get("group");
                    closeRule.group = parseStringList(group);
                    break;
                }
                case "open_notification_switch": {
                    openRule = new OpenNotificationRule();
                    openRule.value = value;
                    Object group = rule.get("group");
                    openRule.group = parseStringList(group);
                    break;
                }
                case "send_to_notification_filter_show_tip": {
                    filterTipRule = new FilterTipRule();
                    filterTipRule.value = value;
                    Object minNum = rule.get("minNum");
                    this.minNum = minNum == null ? 0 : (Integer) minNum;
                    Object tipCountLimit = rule.get("max_showtips_time");
                    this.maxShowTipTimes = tipCountLimit != null ? (Integer) tipCountLimit : 0;
                    break;
                }
                case "send_to_notification_filter": {
                    toBoxRule = new NotificationToBoxRule();
                    toBoxRule.value = value;
                    Object group = rule.get("group");
                    toBoxRule.group = parseStringList(group);
                    Object priority = rule.get("priority");
                    toBoxRule.priority = parseIntList(priority);
                    Object keyword = rule.get("keyword");
                    toBoxRule.keyword = parseStringList(keyword);
                    Object maxNum = rule.get("maxNum");
                    // A null maxNum or an empty string gives 0, which makes isHandledInAibox
                    // return true. Any other non-Integer value fails the cast.
                    toBoxRule.overNum = maxNum == null || "".equals(maxNum) ? 0 : (Integer) maxNum;
                    break;
                }
                case "hide_notifications": {
                    hideRule = new HideNotificationRule();
                    hideRule.value = value;
                    Object group = rule.get("group");
                    hideRule.group = parseStringList(group);
                    Object priority = rule.get("priority");
                    hideRule.priority = parseIntList(priority);
                    Object keyword = rule.get("keyword");
                    hideRule.keyword = parseStringList(keyword);
                    Object maxNum = rule.get("maxNum");
                    hideRule.maxNum = maxNum == null || "".equals(maxNum) ? 0 : (Integer) maxNum;
                    break;
                }
                case "not_allow_notification_dots": {
                    dotsRule = new NotificationDotsRule();
                    dotsRule.value = value;
                    break;
                }
                case "hold_third_notification_access_permission":
                    holdThirdAccess = value;
                    break;
                case "change_permanent_notification_to_normal": {
                    permanentToNormal = value;
                    break;
                }
                case "pin_notification_to_top": {
                    topRule = new TopNotificationRule();
                    // Only a value of 1 pins.
                    topRule.isNotifyTop = value == 1;
                    Object id = rule.get("notification_id");
                    // A missing id or tag sets null here, replacing the "" defaults of
                    // TopNotificationRule.
                    topRule.topNotifyId = (String) id;
                    Object tag = rule.get("notification_tag");
                    topRule.topNotifyTag = (String) tag;
                    Log.d("TPMS", "NotificationCommand topNotify initRule: detail = " + rule.toString() + ", topNotification = " + topRule);
                    break;
                }
            }
        }
    }

    /**
     * Returns early while any rule still blocks the state change. For example, with a
     * filterTipRule, a maximum of 2 and 1 tip shown, it returns; at 2 tips shown and still
     * unconfirmed, it falls through. A toBoxRule, a hideRule, or a value of 1 in permanentToNormal
     * or holdThirdAccess always blocks.
     */
    private void maybeShowTip() {
        if (permanentToNormal == 1) {
            return;
        }

        if (holdThirdAccess == 1) {
            return;
        }

        if (toBoxRule != null) {
            return;
        }

        if (filterTipRule != null && (maxShowTipTimes > showTipTimes || filterTipRule.confirmed)) {
            return;
        }

        if (hideRule != null) {
            return;
        }

        if (closeRule != null && !closeRule.isExecuted() && maxShowTipTimes > showTipTimes) {
            return;
        }

        if (openRule != null && !openRule.isExecuted() && maxShowTipTimes > showTipTimes) {
            return;
        }

        setState(0);
    }

    /**
     * The object's toString text is parsed as a JSON array, so either an array string such as
     * "[1,2]" or a JSONArray yields [1, 2]. A null input gives null, and text that is not an array
     * also gives null.
     */
    private List<Integer> parseIntList(Object object) {
        if (object == null)
            return null;
        List<Integer> list = null;
        try {
            JSONArray jsonArray = new JSONArray(object.toString());
            list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            Log.d("TPMS", "Json parse Integer error");
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Works like parseIntList but collects strings. On a parse error, it returns null or whatever
     * was collected before the failure.
     */
    private List<String> parseStringList(Object object) {
        if (object == null)
            return null;
        List<String> list = null;
        try {
            JSONArray jsonArray = new JSONArray(object.toString());
            list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            Log.d("TPMS", "Json parse String error");
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Clears the fields parseRules sets, so rules dropped from new details do not survive an
     * update. showTipTimes is not cleared here.
     */
    private void resetState() {
        maxShowTipTimes = 0;
        dotsRule = null;
        permanentToNormal = 0;
        holdThirdAccess = 0;
        toBoxRule = null;
        filterTipRule = null;
        hideRule = null;
        closeRule = null;
        openRule = null;
        topRule = null;
        tipCountLimit = 0;
        minNum = 0;
    }

    /**
     * Removes this command from NotificationFilter2 and adds it again, so the filter holds it with
     * its current fields.
     */
    private void reregister(NotificationTipRule command) {
        NotificationFilter2.getInstance().removeRule(command);
        NotificationFilter2.getInstance().addRule(command);
    }

    /**
     * Enable changes have no effect on this command.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onActivated() {
        super.onActivated();
        // After the base handling, this command's rules are taken out of NotificationFilter2.
        NotificationFilter2.getInstance().removeRule(this);
    }

    @Override
    public void onUpdated() {
        super.onUpdated();
        Bundle state = new Bundle();
        // The state must be saved before resetState, which nulls the rule objects that onSaving
        // reads. It must be restored after parseRules so the flags land on the new objects. For
        // example, a restored closeRule executed flag stops executeRuleNow from closing the switch
        // a second time.
        onSaving(state);
        NotificationFilter2.getInstance().removeRule(this);
        resetState();
        parseRules();
        onStateRestored(state);
        NotificationFilter2.getInstance().addRule(this);
        executeRuleNow();
    }

    @Override
    public void onSaving(Bundle outState) {
        super.onSaving(outState);
        // Keys are written only for rules that exist, and these key strings must match
        // onStateRestored and dump exactly.
        outState.putInt("mShowTipTimes", showTipTimes);
        if (filterTipRule != null) {
            outState.putBoolean("notificationToBoxAfterConfirmed.confirmed", filterTipRule.confirmed);
        }
        if (closeRule != null) {
            outState.putBoolean("closeNotification.confirmed", closeRule.confirmed);
        }

        if (closeRule != null) {
            outState.putBoolean("closeNotification.isExcuted", closeRule.executed);
        }

        if (openRule != null) {
            outState.putBoolean("openNotification.isExcuted", openRule.executed);
        }
        if (hideRule != null) {
            outState.putBoolean("blockNotification.overToHide", hideRule.overToHide);
        }
        if (toBoxRule != null) {
            outState.putBoolean("notificationToBox.overToAibox", toBoxRule.overToAibox);
        }
    }

    @Override
    public void onStateRestored(Bundle savedState) {
        super.onStateRestored(savedState);
        // A value is applied only when its key exists and, for rule flags, when the rule exists
        // too. A flag saved for a rule dropped by an update is therefore ignored.
        if (savedState.containsKey("mShowTipTimes")) {
            showTipTimes = savedState.getInt("mShowTipTimes");
        }
        if (savedState.containsKey("notificationToBoxAfterConfirmed.confirmed") && filterTipRule != null) {
            filterTipRule.confirmed = savedState.getBoolean("notificationToBoxAfterConfirmed.confirmed");
        }
        if (savedState.containsKey("closeNotification.confirmed") && closeRule != null) {
            closeRule.confirmed = savedState.getBoolean("closeNotification.confirmed");
        }
        if (savedState.containsKey("closeNotification.isExcuted") && closeRule != null) {
            closeRule.executed = savedState.getBoolean("closeNotification.isExcuted");
        }
        if (savedState.containsKey("openNotification.isExcuted") && openRule != null) {
            openRule.executed = savedState.getBoolean("openNotification.isExcuted");
        }
        if (savedState.containsKey("blockNotification.overToHide") && hideRule != null) {
            hideRule.overToHide = savedState.getBoolean("blockNotification.overToHide");
        }
        if (savedState.containsKey("notificationToBox.overToAibox") && toBoxRule != null) {
            toBoxRule.overToAibox = savedState.getBoolean("notificationToBox.overToAibox");
        }
    }

    @Override
    public boolean isSkippable() {
        // 3 hours
        if (isInTimeRange() && showTipTimes < maxShowTipTimes  && !isShownToday()
                && isDurationExpired(10800000L) && minNum < tipCountLimit) {
            // The close tip takes precedence over the filter tip, and showing either returns true.
            // For example, with maxShowTipTimes 2 and showTipTimes 2, no tip is shown and the base
            // result is returned.
            if ((closeRule != null) && !closeRule.confirmed) {
                showForceStopTip();
                return true;
            }
            if ((filterTipRule != null) && !filterTipRule.confirmed) {
                showManyGroupTip();
                return true;
            }
        }
        return super.isSkippable();
    }

    /**
     * toBoxRule takes precedence: an overNum of 0 always counts as handled, while any other value
     * defers to overToAibox. Without a toBoxRule, a filter rule counts only once it is confirmed.
     */
    public boolean isHandledInAibox() {
        if (toBoxRule != null) {
            Log.e("TPMS", "exeInAibox: notificationToBox.overNum = " + toBoxRule.overNum + ", overToAibox = " + toBoxRule.overToAibox);
            if (toBoxRule.overNum == 0) {
                return true;
            } else {
                return toBoxRule.overToAibox;
            }
        } else if (filterTipRule != null) {
            return filterTipRule.confirmed;
        } else {
            return false;
        }
    }

    /**
     * Built from send_to_notification_filter; overNum comes from that entry's maxNum.
     */
    public class NotificationToBoxRule {
        public int value;
        public List<String> group;
        public List<Integer> priority;
        public List<String> keyword;
        public int overNum;
        /**
         * Saved as "notificationToBox.overToAibox". It decides isHandledInAibox only when overNum
         * is not 0.
         */
        public boolean overToAibox;

    }

    /**
     * Built from hide_notifications. Its presence alone blocks maybeShowTip.
     */
    public class HideNotificationRule {
        public int value;
        public List<String> group;
        public List<Integer> priority;
        public List<String> keyword;
        public int maxNum;
        public boolean overToHide;
    }

    public class OpenNotificationRule {
        public int value;
        public List<String> group;
        private boolean executed;

        public boolean isExecuted() {
            return executed;
        }

        public void setExecuted(boolean executed) {
            // Only a change is stored, and only a change from false to true calls maybeShowTip, so
            // repeated true calls trigger it once.
            if (executed != this.executed) {
                this.executed = executed;
                if (executed){
                    maybeShowTip();
                }
            }
        }

    }

    public class CloseNotificationRule {
        public int value;
        /**
         * True when parsed from the direct entry, or after the user confirms the force-stop tip.
         */
        public boolean confirmed;
        public List<String> group;
        private boolean executed;

        public boolean isExecuted() {
            return executed;
        }

        public void setExecuted(boolean executed) {
            // As in OpenNotificationRule, only a false-to-true change calls maybeShowTip.
            if (executed != this.executed) {
                this.executed = executed;
                if (executed){
                    maybeShowTip();
                }
            }
        }

    }

    public class TopNotificationRule {
        public boolean isNotifyTop;
        public String topNotifyId = "";
        public String topNotifyTag = "";

        @Override
        public String toString() {
            return "TPMS TopNotification{" +
                    " isNotifyTop=" + isNotifyTop +
                    ", topNotifyId=" + topNotifyId +
                    ", topNotifyTag='" + topNotifyTag + '\'' +
                    '}';
        }
    }

    public class FilterTipRule {
        public int value;
        /**
         * Set by the filter-tip dialog's confirm action and saved across updates.
         */
        public boolean confirmed;
    }

    public class NotificationDotsRule {
        public int value;
    }

    /**
     * The count is raised and tipCountLimit is zeroed before the dialog is shown, so an unanswered
     * dialog still counts. If the app label lookup fails, nothing is counted or shown. On cancel
     * or dismiss with a maximum of 1, the first tip makes the count 1, and 1 >= 1 calls
     * maybeShowTip.
     */
    public void showManyGroupTip() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
            CharSequence appLabel = appInfo.loadLabel(pm);
            String msg = context.getString(R.string.notification_many_group, appLabel);
            TipActionCallback callback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    // Confirming lets isHandledInAibox return true when no toBoxRule exists, and
                    // the host is told the command changed.
                    filterTipRule.confirmed = true;
                    host.notifyCommandChanged();
                    saveToFile();
                }

                @Override
                public void onCancel() {
                    saveToFile();
                    if (showTipTimes >= maxShowTipTimes) {
                        maybeShowTip();
                    }
                }

                @Override
                public void onDismiss() {
                    saveToFile();
                    if (showTipTimes >= maxShowTipTimes) {
                        maybeShowTip();
                    }
                }
            };
            ++showTipTimes;
            tipCountLimit = 0;
            showDialog("", msg, "send_to_notification_filter_show_tip", getPackageName(), callback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "showToBoxTip not found", e);
        }
    }

    public void showForceStopTip() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
            CharSequence appLabel = appInfo.loadLabel(pm);
            String msg = context.getString(R.string.notification_many_force_stop, appLabel);
            TipActionCallback callback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    // Confirming marks closeRule both confirmed and executed, and setExecuted then
                    // runs maybeShowTip.
                    NotificationFilter2.getInstance().closeTipSwitch(NotificationTipRule.this, false);
                    if (closeRule != null) {
                        closeRule.confirmed = true;
                        closeRule.setExecuted(true);
                    }
                }

                @Override
                public void onCancel() {
                    saveToFile();
                    if (showTipTimes >= maxShowTipTimes) {
                        maybeShowTip();
                    }
                }

                @Override
                public void onDismiss() {
                    saveToFile();
                    if (showTipTimes >= maxShowTipTimes) {
                        maybeShowTip();
                    }
                }
            };
            ++showTipTimes;
            tipCountLimit = 0;
            showDialog("", msg, "close_notification_switch_show_tip", getPackageName(), callback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "showToCloseTip not found", e);
        }
    }

    @Override
    public void onReset() {
        Log.d("TPMS", "getState = " + getState());
        // Only state 1 re-registers and reapplies the rules; any other state leaves everything as
        // it is.
        if (getState() != 1) {
            return;
        }
        reregister(this);
        executeRuleNow();
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.println("mShowTipTimes=" + showTipTimes);
        if (filterTipRule != null) {
            writer.println("notificationToBoxAfterConfirmed.confirmed=" + filterTipRule.confirmed);
        }
        if (closeRule != null) {
            writer.println("closeNotification.confirmed=" + closeRule.confirmed);
        }
        if (closeRule != null) {
            writer.println("closeNotification.isExcuted=" + closeRule.executed);
        }
        if (openRule != null) {
            writer.println("openNotification.isExcuted=" + openRule.executed);
        }
        if (hideRule != null) {
            writer.println("blockNotification.overToHide=" + hideRule.overToHide);
        }
        if (toBoxRule != null) {
            writer.println("notificationToBox.overToAibox=" + toBoxRule.overToAibox);
        }
    }
}
