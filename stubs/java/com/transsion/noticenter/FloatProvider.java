package com.transsion.noticenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Stand-in for the vendor notification centre's provider
 * content://com.transsion.noticenter.FloatProvider/floatlist (a host app's provider): the set of
 * packages whose banners are off. query takes "pkg=?", insert the value "pkg", delete a Bundle
 * with "pkg".
 */
public class FloatProvider extends ContentProvider {
    private final Set<String> floatList = new ConcurrentSkipListSet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"pkg"});
        for (String pkg : floatList) {
            if (selectionArgs == null || selectionArgs.length == 0 || pkg.equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{pkg});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        floatList.add(values.getAsString("pkg"));
        return uri;
    }

    @Override
    public int delete(Uri uri, Bundle extras) {
        return extras != null && floatList.remove(extras.getString("pkg")) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
