/*
 * Captures an activity seen on the keyguard: package, activity name and three version strings,
 * with the inherited count. Getters turn null into "", and getKey and writeJson go through them,
 * while toString reads the raw fields. report forwards the whole object to
 * AthenaDelegator.trackHolaActivityOnKeyguardCnt.
 */
package app.event;

import android.content.Context;

import app.athena.AthenaDelegator;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyguardOnScreenEvent extends BaseEvent {
    private String activityName;
    private String holaVersion;
    private String osVersion;
    private String packageName;
    private String trackVersion;

    /**
     * Fields start null; fromJson fills them from the keys that writeJson produces.
     */
    public KeyguardOnScreenEvent() {
    }

    public KeyguardOnScreenEvent(String packageName, String activityName, String holaVersion, String trackVersion, String osVersion) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.holaVersion = holaVersion;
        this.trackVersion = trackVersion;
        this.osVersion = osVersion;
    }

    @Override // app.event.BaseEvent
    public void report(Context context) {
        AthenaDelegator.getInstance(context).trackHolaActivityOnKeyguardCnt(this);
    }

    @Override // app.event.BaseEvent
    public String getKey() {
        // Each value follows its label, e.g. package "p" with all else null gives
        // "type_32_mPackageName_p_mActivityName__mHolaVersion__mTrackVersion__mOsVersion_".
        return "type_" + getType() + "_mPackageName_" + getPackageName() + "_mActivityName_" + getActivityName() + "_mHolaVersion_" + getHolaVersion() + "_mTrackVersion_" + getTrackVersion() + "_mOsVersion_" + getOsVersion();
    }

    @Override // app.event.BaseEvent
    public void readJson(JSONObject json) {
        // An absent key reads as "", so after a round trip the getters and toString agree even for
        // fields that were null before.
        this.packageName = json.optString("mPackageName");
        this.activityName = json.optString("mActivityName");
        this.holaVersion = json.optString("mHolaVersion");
        this.trackVersion = json.optString("mTrackVersion");
        this.osVersion = json.optString("mOsVersion");
    }

    @Override // app.event.BaseEvent
    public void writeJson(JSONObject json) {
        try {
            json.put("mPackageName", getPackageName());
            json.put("mActivityName", getActivityName());
            json.put("mHolaVersion", getHolaVersion());
            json.put("mTrackVersion", getTrackVersion());
            json.put("mOsVersion", getOsVersion());
        } catch (JSONException e) {
        }
    }

    @Override // app.event.BaseEvent
    public int getType() {
        return 32;
    }

    public String getActivityName() {
        return this.activityName == null ? "" : this.activityName;
    }

    public String getHolaVersion() {
        return this.holaVersion == null ? "" : this.holaVersion;
    }

    public String getOsVersion() {
        return this.osVersion == null ? "" : this.osVersion;
    }

    public String getPackageName() {
        return this.packageName == null ? "" : this.packageName;
    }

    public String getTrackVersion() {
        return this.trackVersion == null ? "" : this.trackVersion;
    }

    @Override // java.lang.Object
    public String toString() {
        // Unlike the getters, this prints null fields as "null", and it includes the count, which
        // getKey leaves out.
        return "KeyguardOnScreenEvent{mPackageName='" + this.packageName + "', mActivityName='" + this.activityName + "', mHolaVersion='" + this.holaVersion + "', mTrackVersion='" + this.trackVersion + "', mOsVersion='" + this.osVersion + "', mCount==='" + getCount() + "'}";
    }
}
