/*
 * Exposes the lock-screen notification settings kept by NotifySettingsDbHelper as a content
 * provider. Paths under one authority map to codes 1–7. query turns a code into a table number,
 * adding a name filter on the config table for single settings. The Bundle form of insert writes
 * package lists or the edit flag. delete always removes from the allowed list whatever the URI,
 * update does nothing, and the helper obtained in onCreate is shared by all calls.
 */
package com.transsion.lockscreen.noti;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationCfgProvider extends ContentProvider {
    private NotifySettingsDbHelper database;

    /**
     * URI codes differ from table numbers. For example, /deniedlist is code 4 but reads table 1,
     * and /defaultlist is code 5 but reads table 2.
     */
    static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/mode", 1);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/level", 2);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/allowedlist", 3);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/deniedlist", 4);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/defaultlist", 5);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/edit", 6);
        uriMatcher.addURI("com.transsion.locknotification.NotificationCfgProvider", "/noiconlist", 7);
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // Ignores the URI and the selection arguments. The selection string itself is taken as the
        // package name to remove, and 0 is returned whatever the outcome.
        database.deleteData(3, new String[]{s});
        Log.i("os_lock_noti_CfgProvider", "delete: uir = " + uri + ", s = " + s +", strings = " + strings);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values, Bundle b) {
        switch (uriMatcher.match(uri)) {
            case 3: // allowed list
                if (b != null) {
                    String[] pkgList = b.getStringArray("allow");
                    if (pkgList != null && pkgList.length > 0) {
                        List<NotifyConfigManager.NotifyEntry> notifyEntryList = new ArrayList<>(pkgList.length);
                        for (String pkg : pkgList) {
                            NotifyConfigManager.NotifyEntry notifyEntry = new NotifyConfigManager.NotifyEntry();
                            notifyEntry.packageName = pkg;
                            notifyEntry.channel = "";
                            notifyEntryList.add(notifyEntry);
                        }
                        database.setNotificationData(3, notifyEntryList);
                    } else {
                        Log.i("os_lock_noti_CfgProvider", "insert: ALLOWED_LIST pkgList == null");
                    }
                }
                break;
            case 6: // edit flag
                if (values != null) {
                    // getAsInteger yields null when "edit" is absent or cannot be converted, and
                    // that null is passed on to putConfigValue.
                    Integer editFlag = values.getAsInteger("edit");
                    Log.i("os_lock_noti_CfgProvider", "insert: NE_EDIT " + " editFlag = "
                            + editFlag + ", mOpenHelper = " + database);
                    database.putConfigValue("edit", editFlag);
                }
                break;
            case 5: // default list
                if (b != null) {
                    String[] pkgList = b.getStringArray("default");
                    if (pkgList != null && pkgList.length > 0) {
                        List<NotifyConfigManager.NotifyEntry> notifyEntryList = new ArrayList<>(pkgList.length);
                        for (String pkg : pkgList) {
                            NotifyConfigManager.NotifyEntry notifyEntry = new NotifyConfigManager.NotifyEntry();
                            notifyEntry.packageName = pkg;
                            notifyEntry.channel = "";
                            notifyEntryList.add(notifyEntry);
                        }
                        // The default list goes into table 2, the same table query reads for
                        // /defaultlist.
                        database.setNotificationData(2, notifyEntryList);
                    } else {
                        Log.i("os_lock_noti_CfgProvider", "insert: DEFAULT_LIST pkgList == null");
                    }
                }
                break;
        }
        // The default ContentProvider implementation forwards to the two-argument insert above, so
        // the result is always null.
        return super.insert(uri, values, b);
    }

    @Override
    public boolean onCreate() {
        database = NotifySettingsDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        Cursor cursor = null;
        Log.i("os_lock_noti_CfgProvider", "query: uri = " + uri + ", selection = " + s + ", selectionArgs = " + strings1);
        // tables: 1 denied list, 2 default list, 3 allowed list, 4 config, 5 no-icon list
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = database.queryNotificationData(4, "name='mode'", null, null, null);
                break;
            case 2:
                cursor = database.queryNotificationData(4, "name='level'", null, null, null);
                break;
            case 4:
                cursor = database.queryNotificationData(1, null, null, null, null);
                break;
            case 3:
                cursor = database.queryNotificationData(3, null, null, null, null);
                break;
            case 5:
                cursor = database.queryNotificationData(2, null, null, null, null);
                break;
            case 6:
                cursor = database.queryNotificationData(4, "name='edit'", null, null, null);
                break;
            case 7:
                cursor = database.queryNotificationData(5, null, null, null, null);
        }
        if (cursor != null) {
            // Registers the cursor so observers of this URI are told when its data changes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        // Updates are not supported; nothing is written and 0 is returned.
        return 0;
    }
}
