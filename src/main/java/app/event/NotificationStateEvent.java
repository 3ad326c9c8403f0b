/*
 * Models the state of a notification: package, foreground flag, numeric style and importance
 * codes, channel, two version strings, an isNew int and a flag string. The static helpers styleOf
 * and importanceOf turn an android.app.Notification into the int codes this event stores. report
 * first replaces the channel with the result of DeviceInfo.maskSensitiveValue and then hands the
 * event to AthenaDelegator.trackHolaNotificationPostCount, so the tracker sees the replaced
 * channel.
 */
package app.event;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStateEvent extends BaseEvent {
    private String channel;
    private boolean foreground;
    private String flag;
    private String holaVersion;
    private int importance;
    private int isNew;
    private String packageName;
    private int style;
    private String trackVersion;

    @Override // app.event.BaseEvent
    public String getKey() {
        // Labels precede values, and the boolean prints as "true" or "false", so foreground true
        // contributes "_mIsForeground_true".
        return "type_" + getType() + "_mPackageName_" + getPackageName() + "_mIsForeground_" + isForeground() + "_mStyle_" + getStyle() + "_mChannel_" + getChannel() + "_mImportance_" + getImportance() + "_mHolaVersion_" + getHolaVersion() + "_mTrackVersion_" + getTrackVersion() + "_mIsNew_" + getIsNew() + "_mFlag_" + getFlag();
    }

    @Override // app.event.BaseEvent
    public int getType() {
        return 1;
    }

    @Override // app.event.BaseEvent
    public void readJson(JSONObject json) {
        this.packageName = json.optString("mPackageName");
        // Missing booleans read as false and missing ints as 0; for style, 0 is also the code
        // styleOf returns for an unknown template.
        this.foreground = json.optBoolean("mIsForeground");
        this.style = json.optInt("mStyle");
        this.channel = json.optString("mChannel");
        this.importance = json.optInt("mImportance");
        this.holaVersion = json.optString("mHolaVersion");
        this.trackVersion = json.optString("mTrackVersion");
        this.isNew = json.optInt("mIsNew");
        this.flag = json.optString("mFlag");
    }

    @Override // app.event.BaseEvent
    public void writeJson(JSONObject json) {
        try {
            json.put("mPackageName", getPackageName());
            json.put("mIsForeground", isForeground());
            json.put("mStyle", getStyle());
            json.put("mChannel", getChannel());
            json.put("mImportance", getImportance());
            json.put("mHolaVersion", getHolaVersion());
            json.put("mTrackVersion", getTrackVersion());
            json.put("mIsNew", getIsNew());
            json.put("mFlag", getFlag());
        } catch (JSONException e) {
        }
    }

    @Override // app.event.BaseEvent
    public void report(Context context) {
        // Masking must come before the tracker call, or the tracker gets the original channel; the
        // field keeps the replaced value afterwards, so later getKey or toJson calls use it.
        this.channel = DeviceInfo.maskSensitiveValue(this.channel);
        AthenaDelegator.getInstance(context).trackHolaNotificationPostCount(this);
    }

    public String getChannel() {
        return this.channel == null ? "" : this.channel;
    }

    public String getFlag() {
        return this.flag == null ? "" : this.flag;
    }

    public String getHolaVersion() {
        return this.holaVersion == null ? "" : this.holaVersion;
    }

    public int getImportance() {
        return this.importance;
    }

    public int getIsNew() {
        return this.isNew;
    }

    public String getPackageName() {
        return this.packageName == null ? "" : this.packageName;
    }

    public int getStyle() {
        return this.style;
    }

    public String getTrackVersion() {
        return this.trackVersion == null ? "" : this.trackVersion;
    }

    public boolean isForeground() {
        return this.foreground;
    }

    public NotificationStateEvent() {
    }

    public NotificationStateEvent(String packageName, boolean foreground, int style, String channel, int importance, String holaVersion, String trackVersion, int isNew, String flag) {
        this.packageName = packageName;
        this.foreground = foreground;
        this.style = style;
        this.channel = channel;
        this.importance = importance;
        this.holaVersion = holaVersion;
        this.trackVersion = trackVersion;
        this.isNew = isNew;
        this.flag = flag;
    }

    /**
     * Maps the EXTRA_TEMPLATE extra, which holds a style class name, to a code: 1 big picture, 2
     * big text, 3 messaging, 4 inbox, 5 media, 6 decorated custom view. It returns 0 when the
     * extras or the template are absent or the name matches none of these. The notification itself
     * must be non-null, since its extras are read before any check.
     */
    public static int styleOf(Notification n) {
        String template;
        Bundle bundle = n.extras;
        if (bundle != null) {
            template = bundle.getString(Notification.EXTRA_TEMPLATE);
        } else {
            template = null;
        }
        if (template == null) {
            return 0;
        }
        if (template.equals(Notification.BigPictureStyle.class.getName())) {
            return 1;
        }
        if (template.equals(Notification.BigTextStyle.class.getName())) {
            return 2;
        }
        if (template.equals(Notification.MessagingStyle.class.getName())) {
            return 3;
        }
        if (template.equals(Notification.InboxStyle.class.getName())) {
            return 4;
        }
        if (template.equals(Notification.MediaStyle.class.getName())) {
            return 5;
        }
        if (template.equals(Notification.DecoratedCustomViewStyle.class.getName())) {
            return 6;
        }
        return 0;
    }

    // 1 when the notification is a foreground-service, no-clear or ongoing one, else 2
    public static int importanceOf(Notification n) {
        boolean ongoing = false;
        if (n != null) {
            int flags = n.flags;
            // E.g. flags 34 has bit 32 set and gives 1; flags 16 has none of 64, 32 or 2 and gives
            // 2. A null notification skips this test and also gives 2.
            if ((flags & 64) != 0 || (flags & 32) != 0 || (flags & 2) != 0) {
                ongoing = true;
            }
        }
        if (ongoing) {
            return 1;
        }
        return 2;
    }
}
