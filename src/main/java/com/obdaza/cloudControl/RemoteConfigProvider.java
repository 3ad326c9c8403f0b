/*
 * Read-only content provider for the remote config entries kept in the OSFeature file store. query
 * parses that file as OsConfig and picks candidate keys by URI form: all keys or the projection
 * for config, one key for config/<key>, and every key with a prefix for config/pre/<prefix>. It
 * then keeps the keys the caller may read and returns them in a MapCursor, with the config version
 * in its extras. Insert, update, delete and getType change nothing.
 */
package com.obdaza.cloudControl;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.store.FileStore;

import app.store.MapCursor;

import app.config.OsConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteConfigProvider extends ContentProvider {
    private static final String TAG = RemoteConfigProvider.class.getSimpleName();

    static UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Match codes: 1 for config, 2 for config/<key>, 3 for config/pre/<prefix>.
        uriMatcher.addURI("com.obdaza.cloudControl.RemoteConfigProvider", "config", 1);
        uriMatcher.addURI("com.obdaza.cloudControl.RemoteConfigProvider", "config/pre/*", 3);
        uriMatcher.addURI("com.obdaza.cloudControl.RemoteConfigProvider", "config/*", 2);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        Context ctx = getContext();
        String callingPackage = getCallingPackage();

        // The caller's package name with dots turned into underscores is the key prefix it may
        // read. For example, caller a.b.c may read keys starting with a_b_c. With no calling
        // package, the prefix is the literal null.
        String pkg = "null";
        if (callingPackage != null) {
            pkg = callingPackage.replace('.', '_');
        }

        // When shell or root asks for a path ending in _test, the provider opens the test activity
        // and returns no cursor.
        if (("com.android.shell".equals(callingPackage) || "root".equals(callingPackage)) && "_test".equals(uri.getLastPathSegment())) {
            openTestActivity();

            return null;
        }

        Set<String> keys = new HashSet<>();
        OsConfig config = OsConfig.fromJson((new FileStore(ctx, "OSFeature")).read());

        if (ctx == null || config == null) {
            Log.w(TAG, "query: read config filed");
            return null;
        }

        Map<String, String> map = config.getEntries();

        // For a URI that matches none of the codes, keys stays empty, so the method returns null.
        switch (uriMatcher.match(uri)) {
            case 1:
                if (strings == null) {
                    keys = map.keySet();
                } else {
                    Collections.addAll(keys, strings);
                }
                break;
            case 2:
                keys.add(uri.getLastPathSegment());
                break;
            case 3:
                keys.addAll(filterKeysByPrefix(map, uri.getLastPathSegment()));
                break;
        }

        // The whitelist is a config entry of its own, read from the same map.
        String whiteListValue = map.get("os_tpms_rc_pkg_whitelist");
        Map<String, String> filtered = new ArrayMap<>(keys.size());
        for (String key : keys) {
            // A key passes if it starts with the caller's prefix or with os_, or if the caller is
            // this app or is on the whitelist; those last two cases admit every requested key.
            // Keys with no value are dropped.
            if (key.startsWith(pkg) |
                    key.startsWith("os_") ||
                    TextUtils.equals(callingPackage, ctx.getPackageName()) ||
                    isWhitelisted(whiteListValue, callingPackage)) {//PKGWHITELIST
                String value = map.get(key);
                if (value != null) {
                    filtered.put(key, value);
                }
            }
        }

        // A result with nothing in it, for example only unknown or refused keys, returns null
        // rather than an empty cursor.
        if (filtered.isEmpty()) {
            return null;
        }

        Cursor cursor = new MapCursor(filtered);
        int version = config.getVersion();
        Bundle bundle = new Bundle();
        // The version is sent as a string under the extras key version, so readers can tell which
        // config snapshot they got.
        bundle.putString("version",String.valueOf(version));
        cursor.setExtras(bundle);
        return cursor;
    }

    /**
     * Splits the whitelist on any run of characters other than letters, digits, underscore and
     * dot, so commas, spaces or semicolons all separate entries. For example, "a.b, c.d" gives a.b
     * and c.d. Matching is exact, not by prefix.
     */
    private static boolean isWhitelisted(String whiteListValue, String packageName) {
        if (whiteListValue == null || packageName == null) {
            return false;
        }
        for (String entry : whiteListValue.split("[^A-Za-z0-9_.]+")) {
            if (entry.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new set of the map's keys that begin with prefix, so the caller can add to it
     * without touching the map.
     */
    private Set<String> filterKeysByPrefix(Map map, String prefix) {
        Set<String> allKeys = map.keySet();
        Set<String> filteredKeys = new HashSet<String>();
        for (String key : allKeys) {
            if (key.startsWith(prefix)) {
                filteredKeys.add(key);
            }
        }
        return filteredKeys;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    private void openTestActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.obdaza", "com.obdaza.TestActivity"));
        // NEW_TASK is required because the activity is started from a provider's context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getContext().startActivity(intent);
    }
}
