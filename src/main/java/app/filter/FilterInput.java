package app.filter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/**
 * The parts of an enqueued notification that the hola rules match on.
 */
public class FilterInput {
    public String packageName;
    public String channelId;
    public int importance;
    public String title;
    public String text;
    public int flags;

    public static FilterInput create(Context context, StatusBarNotification sbn, NotificationChannel channel) {
        FilterInput input = new FilterInput();
        Notification notification = sbn.getNotification();
        input.packageName = sbn.getPackageName();
        input.channelId = channel != null ? channel.getId() : notification.getChannelId();
        input.importance = channel != null ? channel.getImportance() : 0;
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        input.title = title != null ? title.toString() : "";
        input.text = text != null ? text.toString() : "";
        input.flags = notification.flags;
        return input;
    }
}
