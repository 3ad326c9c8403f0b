/*
 * Holds the attributes of a posted notification (package, command and track versions, task id and
 * source, type, style, channel and priority) as strings, with the inherited count. All getters map
 * null to "", and getKey and writeJson read through them. report only replaces the channel with
 * the value returned by DeviceInfo.maskSensitiveValue, so a key or JSON built after report shows
 * that value.
 */
package app.event;

import android.content.Context;

import app.device.info.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPostEvent extends BaseEvent {
    private String channel;
    private String holaCmdVersion;
    private String notificationType;
    private String packageName;
    private String priority;
    private String style;
    private String taskId;
    private String taskSource;
    private String trackVersion;

    @Override // app.event.BaseEvent
    public String getKey() {
        // Ten parts are joined by "_" in fixed order with no labels; the leading "type_8" keeps
        // these keys apart from other event types that hold the same values.
        return "type_" + getType() + "_" + getPackageName() + "_" + getHolaCmdVersion() + "_" + getTrackVersion() + "_" + getTaskId() + "_" + getTaskSource() + "_" + getNotificationType() + "_" + getStyle() + "_" + getChannel() + "_" + getPriority();
    }

    @Override // app.event.BaseEvent
    public int getType() {
        return 8;
    }

    @Override // app.event.BaseEvent
    public void readJson(JSONObject json) {
        // Absent keys come back as "", which the getters then pass through unchanged.
        this.packageName = json.optString("mPackageName");
        this.holaCmdVersion = json.optString("mHolaCmdVersion");
        this.trackVersion = json.optString("mTrackVersion");
        this.taskId = json.optString("mTaskID");
        this.taskSource = json.optString("mTaskSource");
        this.notificationType = json.optString("mNotificationType");
        this.style = json.optString("mStyle");
        this.channel = json.optString("mChannel");
        this.priority = json.optString("mPriority");
    }

    @Override // app.event.BaseEvent
    public void writeJson(JSONObject json) {
        try {
            json.put("mPackageName", getPackageName());
            json.put("mHolaCmdVersion", getHolaCmdVersion());
            json.put("mTrackVersion", getTrackVersion());
            json.put("mTaskID", getTaskId());
            json.put("mTaskSource", getTaskSource());
            json.put("mNotificationType", getNotificationType());
            json.put("mStyle", getStyle());
            json.put("mChannel", getChannel());
            json.put("mPriority", getPriority());
        } catch (JSONException e) {
        }
    }

    @Override // app.event.BaseEvent
    public void report(Context context) {
        // Reads the raw field, so a null channel reaches maskSensitiveValue as null rather than
        // "".
        this.channel = DeviceInfo.maskSensitiveValue(this.channel);
    }

    public String getChannel() {
        return this.channel == null ? "" : this.channel;
    }

    public String getHolaCmdVersion() {
        return this.holaCmdVersion == null ? "" : this.holaCmdVersion;
    }

    public String getNotificationType() {
        return this.notificationType == null ? "" : this.notificationType;
    }

    public String getPackageName() {
        return this.packageName == null ? "" : this.packageName;
    }

    public String getPriority() {
        return this.priority == null ? "" : this.priority;
    }

    public String getStyle() {
        return this.style == null ? "" : this.style;
    }

    public String getTaskId() {
        return this.taskId == null ? "" : this.taskId;
    }

    public String getTaskSource() {
        return this.taskSource == null ? "" : this.taskSource;
    }

    public String getTrackVersion() {
        return this.trackVersion == null ? "" : this.trackVersion;
    }
}
