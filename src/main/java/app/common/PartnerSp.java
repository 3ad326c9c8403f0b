/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, exposing string and
 * boolean reads and writes. Missing strings read as an empty string, and each write either applies
 * asynchronously or commits synchronously, as the caller chooses.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.prirabex.PriraBex;

public class PartnerSp {

    private final SharedPreferences prefs;
    private static volatile PartnerSp instance;

    private PartnerSp(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's UID.
        prefs = context.getSharedPreferences("PriraBexSp", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking relies on instance being volatile. PriraBex.appContext must be
     * set before the first call, and the instance keeps that context for good.
     */
    public static PartnerSp getInstance() {
        if (instance == null) {
            synchronized (PartnerSp.class) {
                if (instance == null) {
                    instance = new PartnerSp(PriraBex.appContext);
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        // An absent key and a stored empty string both read as "", so callers cannot tell them
        // apart.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        putStringWithCommit(key, value, false);
    }

    @SuppressLint("ApplySharedPref")
    public void putStringWithCommit(String key, String value, boolean isCommit) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit blocks until the data is written to disk and returns its success, which is
        // ignored here; apply updates memory at once and writes in the background.
        if (isCommit) {
            edit.commit();
        } else {
            edit.apply();
        }
    }

    @SuppressLint("ApplySharedPref")
    public void putBooleanWithCommit(String key, boolean value, boolean isCommit) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        if (isCommit) {
            edit.commit();
        } else {
            edit.apply();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        putBooleanWithCommit(key, value, false);
    }

}
