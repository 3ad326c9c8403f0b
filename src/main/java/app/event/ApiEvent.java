/*
 * Records one API event for a package (api name, event and two version strings) and stores it as
 * JSON under "m"-prefixed keys through the BaseEvent hooks. Its key repeats every field with a
 * label, so two instances with equal fields yield equal keys. report hands the whole event to the
 * AthenaDelegator singleton obtained from the given context.
 */
package app.event;

import android.content.Context;

import app.athena.AthenaDelegator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiEvent extends BaseEvent {
    private String api;
    private String event;
    private String packageName;
    private String tpmsVersion;
    private String trackVersion;

    @Override // app.event.BaseEvent
    public int getType() {
        return 16;
    }

    public ApiEvent(String packageName, String tpmsVersion, String api, String event, String apiVersion) {
        this.packageName = packageName;
        this.tpmsVersion = tpmsVersion;
        this.api = api;
        this.event = event;
        this.trackVersion = apiVersion;
    }

    @Override // app.event.BaseEvent
    public String getKey() {
        // Fields are concatenated raw, so a null field appears as the text "null"; e.g.
        // packageName "p", api "a", event "e" and versions "1" and "2" give
        // "type_16_mPackageName_p_mApi_a_mEvent_e_mTpmsVersion_1_mTrackVersion_2".
        return "type_" + getType() + "_mPackageName_" + this.packageName + "_mApi_" + this.api + "_mEvent_" + this.event + "_mTpmsVersion_" + this.tpmsVersion + "_mTrackVersion_" + this.trackVersion;
    }

    @Override // app.event.BaseEvent
    public void readJson(JSONObject json) {
        // optString yields an empty string for a missing key, so a round trip turns absent fields
        // into "" rather than null.
        this.packageName = json.optString("mPackageName");
        this.api = json.optString("mApi");
        this.event = json.optString("mEvent");
        this.tpmsVersion = json.optString("mTpmsVersion");
        this.trackVersion = json.optString("mTrackVersion");
    }

    @Override // app.event.BaseEvent
    public void writeJson(JSONObject json) {
        try {
            json.put("mPackageName", this.packageName);
            json.put("mApi", this.api);
            json.put("mEvent", this.event);
            json.put("mTpmsVersion", this.tpmsVersion);
            json.put("mTrackVersion", this.trackVersion);
        } catch (JSONException e) {
        }
    }

    @Override // app.event.BaseEvent
    public void report(Context ctx) {
        AthenaDelegator.getInstance(ctx).trackTpmsApiCallbackCount(this);
    }

    public String getApi() {
        return this.api;
    }

    public String getEvent() {
        return this.event;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getTpmsVersion() {
        return this.tpmsVersion;
    }

    public String getTrackVersion() {
        return this.trackVersion;
    }
}
