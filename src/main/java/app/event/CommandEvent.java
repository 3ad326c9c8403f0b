/*
 * Describes one command outcome (id, status, reason, name, numeric version and two version
 * strings) plus the inherited count. Every String getter maps null to "", and getKey, writeJson
 * and report read through them, so none of them sees a null string. report passes each field and
 * getCount() separately to AthenaDelegator.trackHolaExecutedCount.
 */
package app.event;

import android.content.Context;

import app.athena.AthenaDelegator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandEvent extends BaseEvent {
    private String commandId;
    private String commandName;
    private int commandVersion;
    private String holaVersion;
    private String reason;
    private int status;
    private String trackVersion;

    @Override // app.event.BaseEvent
    public String getKey() {
        // Values are joined by "_" without labels, so order matters; e.g. ("c1", 1, null, "n", 3,
        // "h", "t") gives "type_2_c1_1__n_3_h_t", where the empty reason leaves two underscores
        // side by side.
        return "type_" + getType() + "_" + getCommandId() + "_" + getStatus() + "_" + getReason() + "_" + getCommandName() + "_" + getCommandVersion() + "_" + getHolaVersion() + "_" + getTrackVersion();
    }

    @Override // app.event.BaseEvent
    public int getType() {
        return 2;
    }

    @Override // app.event.BaseEvent
    public void readJson(JSONObject json) {
        // Missing keys read back as "" for the strings and 0 for the two ints.
        this.commandId = json.optString("mCommandID");
        this.status = json.optInt("mStatus");
        this.reason = json.optString("mReason");
        this.commandName = json.optString("mCommandName");
        this.commandVersion = json.optInt("mCommandVersion");
        this.holaVersion = json.optString("mHolaVersion");
        this.trackVersion = json.optString("mTrackVersion");
    }

    @Override // app.event.BaseEvent
    public void writeJson(JSONObject json) {
        try {
            json.put("mCommandID", getCommandId());
            json.put("mStatus", getStatus());
            json.put("mReason", getReason());
            json.put("mCommandName", getCommandName());
            json.put("mCommandVersion", getCommandVersion());
            json.put("mHolaVersion", getHolaVersion());
            json.put("mTrackVersion", getTrackVersion());
        } catch (JSONException e) {
        }
    }

    @Override // app.event.BaseEvent
    public void report(Context context) {
        // The count comes from BaseEvent, so it must be set through setCount or fromJson before
        // reporting; otherwise 0 is sent.
        AthenaDelegator.getInstance(context).trackHolaExecutedCount(getCommandId(), getStatus(), getReason(), getCommandName(), getCommandVersion(), getHolaVersion(), getTrackVersion(), getCount());
    }

    public String getCommandId() {
        return this.commandId == null ? "" : this.commandId;
    }

    public String getCommandName() {
        return this.commandName == null ? "" : this.commandName;
    }

    public int getCommandVersion() {
        return this.commandVersion;
    }

    public String getHolaVersion() {
        return this.holaVersion == null ? "" : this.holaVersion;
    }

    public String getReason() {
        return this.reason == null ? "" : this.reason;
    }

    public int getStatus() {
        return this.status;
    }

    public String getTrackVersion() {
        return this.trackVersion == null ? "" : this.trackVersion;
    }

    /**
     * Leaves all fields null or 0 until fromJson or readJson fills them; meanwhile the getters
     * return "" for the null strings.
     */
    public CommandEvent() {
    }

    public CommandEvent(String commandId, int status, String reason, String commandName, int commandVersion, String holaVersion, String trackVersion) {
        this.commandId = commandId;
        this.status = status;
        this.reason = reason;
        this.commandName = commandName;
        this.commandVersion = commandVersion;
        this.holaVersion = holaVersion;
        this.trackVersion = trackVersion;
    }
}
