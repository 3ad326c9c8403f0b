/*
 * Exposes the lock-screen pop configuration store through a content provider whose five paths of
 * one authority map to codes 1 to 5. onCreate fetches the shared store instance that insert and
 * query then use. Writes arrive only through the three-argument insert, which picks a store call
 * per code. Reads go through query, which returns the store's cursor with a change-notification
 * URI attached. Update and delete change nothing.
 */
package com.transsion.lockscreen.pop;

import app.garravex.PopDatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GarraVexProvider extends ContentProvider {
    private PopDatabaseHelper configStore;
    /**
     * Shared by every instance; an unmatched URI gives NO_MATCH (-1), which hits no case in query
     * and the default case in insert.
     */
    static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.transsion.garravex.LockScreenPopProvider", "/block", 1);
        uriMatcher.addURI("com.transsion.garravex.LockScreenPopProvider", "/app", 2);
        uriMatcher.addURI("com.transsion.garravex.LockScreenPopProvider", "/notip", 3);
        uriMatcher.addURI("com.transsion.garravex.LockScreenPopProvider", "/filter", 4);
        uriMatcher.addURI("com.transsion.garravex.LockScreenPopProvider", "/config", 5);
    }

    public boolean onCreate() {
        configStore = PopDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values, Bundle extras) {
        Log.i("os_lock_pop_CfgProvider", "insert: uri = " + uri);
        int match = uriMatcher.match(uri);
        String ridAppPkg;
        String ridAppState;
        String filterPkg;
        List list;
        int count;
        Integer editFlag;
        switch (match) {
            // Code 1 (block) writes nothing; in this code the block table is only read.
            case 1:
                break;
            case 2:
                // The count check is needed because count is an int, and unboxing a missing or
                // non-numeric value would throw; without it the row is skipped silently.
                if (values != null && values.getAsInteger("count") != null) {
                    ridAppPkg = values.getAsString("pkg");
                    ridAppState = values.getAsString("state");
                    count = values.getAsInteger("count");
                    Log.i("os_lock_pop_CfgProvider", "insert: app table appPkg = " + ridAppPkg + ", appState = " + ridAppState
                            + ", count = " + count);
                    this.configStore.putAppState(ridAppPkg, ridAppState, count);
                }
                break;
             case 3:
                if (values != null) {
                    ridAppPkg = values.getAsString("pkg");
                    ridAppState = values.getAsString("state");
                    Log.i("os_lock_pop_CfgProvider", "insert: notip table notipPkg = " + ridAppPkg + ", notipState = " + ridAppState);
                    this.configStore.updateNotipState(ridAppPkg, ridAppState);
                }
                break;
            case 4:
                if (values != null) {
                    filterPkg = values.getAsString("pkg");
                    // The single pkg is wrapped in a one-element list, e.g. pkg "a.b" becomes
                    // [a.b] stored under type 4; a missing pkg puts a null element in the list.
                    list = new ArrayList();
                    list.add(filterPkg);
                    Log.i("os_lock_pop_CfgProvider", "insert: filter table filterPkg = " + list);
                    this.configStore.setPopData(4, list);
                }
                break;
             case 5:
                 if (values != null) {
                     editFlag = values.getAsInteger("edit");
                     Log.i("os_lock_pop_CfgProvider", "insert: pop edit editFlag = " + editFlag);
                     // editFlag is null when "edit" is missing or not numeric, and is passed to
                     // the store as is.
                     this.configStore.putConfigValue("edit", editFlag);
                 }
                 break;
            default:
                break;
        }

        // The base three-argument insert delegates to the two-argument insert above, so the caller
        // gets null even after a write.
        return super.insert(uri, values, extras);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("os_lock_pop_CfgProvider", "query: uri = " + uri + ", selection = " + selection);
        int match = uriMatcher.match(uri);
        // Stays null for unmatched URIs, so such callers get a null cursor.
        Cursor query = null;
        switch (match) {
            case 1:
                query = this.configStore.queryPopData(1, selection, selectionArgs, null, null);
                break;
            case 2:
            case 3:
            case 4:
                // Codes 2 to 4 reuse the match value as the table type, the same numbers cases 1
                // and 5 pass literally.
                query = this.configStore.queryPopData(match, selection, selectionArgs, null, null);
                break;
            case 5:
                query = this.configStore.queryPopData(5, selection, selectionArgs, null, null);
                break;
        }

        if (query != null) {
            // Registers the cursor on the requested URI so its observers are told to requery when
            // a change is notified there.
            query.setNotificationUri(this.getContext().getContentResolver(), uri);
        }

        return query;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("os_lock_pop_CfgProvider", "update: uri = " + uri);
        uriMatcher.match(uri);

        return 0;
    }
}
