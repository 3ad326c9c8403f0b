/*
 * Wraps a SharedPreferences object held in the protected prefs field, which a subclass must assign
 * before any call. The typed getters return 0, 0L or an empty string for missing keys, and each
 * setter writes through its own editor. Each setter returns the parent store given to setParent,
 * so a subclass that is its own parent can chain writes. Until setParent is called, the setters
 * return null.
 */
package app.tpms.update;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public class PrefsStore {

    protected SharedPreferences prefs;
    protected PrefsStore parent;

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public PrefsStore putInt(String key, int value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        // apply writes asynchronously: the new value is readable from this store at once, but it
        // may reach disk later.
        e.apply();
        return parent;
    }

    public PrefsStore putLong(String key, long value) {
        return putLongCommit(key, value, false);
    }

    @SuppressLint("ApplySharedPref")
    public PrefsStore putLongCommit(String key, long value, boolean commit) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(key, value);
        // commit blocks until the value is on disk; apply does not. The lint suppression above
        // covers this synchronous path.
        if (commit) {
            e.commit();
        } else {
            e.apply();
        }
        return parent;
    }

    public PrefsStore putString(String key, String value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.apply();
        return parent;
    }

    public PrefsStore clear() {
        // Removes every key in the preferences file, not only the keys this class wrote.
        prefs.edit().clear().apply();
        return parent;
    }

    public void setParent(PrefsStore parent) {
        this.parent = parent;
    }

}
