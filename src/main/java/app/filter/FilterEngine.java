package app.filter;

import android.app.Notification;

import java.util.List;
import java.util.Objects;

import app.device.info.DeviceInfo;
import app.keepalive.NotificationTipRule;

/**
 * Applies the hola notification rules of a package to one enqueued notification, and checks the
 * client execution window ("HH:mm" to "HH:mm") of a rule.
 */
public class FilterEngine {

    /**
     * status 0 posts the notification, 1 hides it, 3 turns a permanent one into a normal one and
     * 4 sends it to the AI box. ruleType is the command version of the deciding rule.
     */
    public static class FilterResult {
        public int status;
        public String packageName;
        public int ruleType;
    }

    public class FilterEntry {
        public String id;
        public String packageName;
        public int type;

        public FilterEntry(String id, String packageName, int type) {
            this.id = id;
            this.packageName = packageName;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FilterEntry)) return false;
            FilterEntry other = (FilterEntry) o;
            return type == other.type && Objects.equals(id, other.id)
                    && Objects.equals(packageName, other.packageName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, packageName, type);
        }
    }

    /**
     * An empty or missing start or end means the whole day.
     */
    public boolean isInTimeRange(String start, String end) {
        if (start == null || end == null || "".equals(start) || "".equals(end)) {
            return true;
        }
        int now = Integer.parseInt(DeviceInfo.formatTimestamp("HH:mm", System.currentTimeMillis()).replace(":", ""));
        int from = Integer.parseInt(start.replace(":", ""));
        int to = Integer.parseInt(end.replace(":", ""));
        return from <= to ? (now >= from && now <= to) : (now >= from || now <= to);
    }

    public FilterResult filter(List<NotificationTipRule> rules, FilterInput input, boolean isNew) {
        FilterResult result = new FilterResult();
        result.packageName = input.packageName;
        if (rules == null) {
            return result;
        }
        for (NotificationTipRule rule : rules) {
            if (!input.packageName.equals(rule.getPackageName()) || rule.getState() != 1 || !rule.isValid()
                    || !isInTimeRange(rule.getClientExeStartTime(), rule.getClientExeEndTime())) {
                continue;
            }
            // Each new notification of the package counts toward the next tip.
            if (isNew) {
                rule.tipCountLimit++;
                rule.isSkippable();
            }
            result.ruleType = rule.getCommandVersion();
            if (rule.permanentToNormal == 1 && (input.flags & (Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE)) != 0) {
                result.status = 3;
                return result;
            }
            NotificationTipRule.HideNotificationRule hideRule = rule.hideRule;
            if (hideRule != null && hideRule.value == 1
                    && matches(hideRule.group, hideRule.priority, hideRule.keyword, input)) {
                // maxNum 0 hides every match; otherwise matches are hidden once the daily count
                // passes maxNum.
                rule.maxTipDisplays++;
                if (hideRule.maxNum == 0 || rule.maxTipDisplays > hideRule.maxNum) {
                    hideRule.overToHide = true;
                    rule.saveToFile();
                    result.status = 1;
                    return result;
                }
            }
            NotificationTipRule.NotificationToBoxRule toBoxRule = rule.toBoxRule;
            if (toBoxRule != null && toBoxRule.value == 1
                    && matches(toBoxRule.group, toBoxRule.priority, toBoxRule.keyword, input)) {
                rule.maxTipDisplays++;
                if (toBoxRule.overNum != 0 && rule.maxTipDisplays > toBoxRule.overNum && !toBoxRule.overToAibox) {
                    toBoxRule.overToAibox = true;
                    rule.saveToFile();
                }
                if (rule.isHandledInAibox()) {
                    result.status = 4;
                    return result;
                }
            } else if (toBoxRule == null && rule.filterTipRule != null && rule.isHandledInAibox()) {
                result.status = 4;
                return result;
            }
        }
        return result;
    }

    /**
     * A null list matches anything; group lists channel ids, priority lists importances, and a
     * keyword matches the title or the text.
     */
    private boolean matches(List<String> group, List<Integer> priority, List<String> keyword, FilterInput input) {
        if (group != null && !group.contains(input.channelId)) {
            return false;
        }
        if (priority != null && !priority.contains(input.importance)) {
            return false;
        }
        if (keyword != null) {
            for (String word : keyword) {
                if (input.title.contains(word) || input.text.contains(word)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
