/*
 * Base for countable events: subclasses supply a type code, key, per-field JSON read/write and
 * report, while the final toJson and fromJson wrap those hooks and add the shared mCount and type
 * entries.
 */
package app.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
    private int mCount;

    public abstract void report(Context context);
    public abstract void readJson(JSONObject json);
    public abstract void writeJson(JSONObject json);
    public abstract String getKey();
    public abstract int getType();

    public final int getCount() {
        return mCount;
    }

    public final void fromJson(JSONObject json) {
        try {
            // Count is restored only when present; a non-integer mCount throws here, and the catch
            // then skips readJson too, leaving subclass fields unchanged.
            if (json.has("mCount")) {
                setCount(json.getInt("mCount"));
            }
            readJson(json);
        } catch (JSONException e) {
        }
    }

    public final void setCount(int count) {
        mCount = count;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Subclass fields go in first, so the mCount and type written after them win over any
        // same-named key.
        writeJson(json);
        try {
            json.put("mCount", getCount());
            json.put("type", getType());
        } catch (JSONException e) {
        }
        return json;
    }
}
