/*
 * Exposes the words table through a content provider that answers one words URI. Each query,
 * insert, delete and update first checks the URI against the matcher and throws
 * IllegalArgumentException for anything else. Queries go through a strict SQLiteQueryBuilder
 * limited to the four mapped columns, and they require both a selection and its arguments. Inserts
 * fill in a default count and creation time, and every write notifies observers. The database
 * helper is created once in onCreate and shared by all later calls.
 */
package com.obdaza.commonphrase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.ArrayMap;
import android.util.Log;

public class PhraseProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int URI_CODE = 1;
    /**
     * Each exposed column maps to itself; with strict mode on, a requested column outside this map
     * makes the query fail.
     */
    private static ArrayMap<String, String> projectionMap;
    private PhraseDbHelper dbHelper;

    static {
        // Only the bare words path matches, with code 1. A path with an id segment, such as
        // words/5, gets NO_MATCH and is rejected by every operation.
        uriMatcher.addURI("com.obdaza.commonphrase.PhraseProvider", "words", URI_CODE);

        projectionMap = new ArrayMap<>();
        projectionMap.put(PhraseColumns._ID, PhraseColumns._ID);
        projectionMap.put(PhraseColumns.WORD, PhraseColumns.WORD);
        projectionMap.put(PhraseColumns.WORD_COUNT, PhraseColumns.WORD_COUNT);
        projectionMap.put(PhraseColumns.WORD_CRATED_TIME, PhraseColumns.WORD_CRATED_TIME);
    }

    /**
     * Column names and content URI for callers; _ID comes from BaseColumns.
     */
    public static class PhraseColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.obdaza.commonphrase.PhraseProvider/words");
        public static final String WORD = "word";
        public static final String WORD_COUNT = "count";
        public static final String WORD_CRATED_TIME = "create_time";
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PhraseDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // A query with no selection or no selection arguments is refused with the same exception
        // as an unknown URI, so an unfiltered read of the whole table is not possible.
        if (uriMatcher.match(uri) == URI_CODE && selection != null && selectionArgs != null) {
            builder.setTables("words");
            builder.setProjectionMap(projectionMap);
            builder.setStrict(true);
            cursor = builder.query(dbHelper.getReadableDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            // The cursor watches the request URI, which lets the notifyChange calls in the write
            // methods reach open cursors.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != URI_CODE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Null values are ignored: nothing is written and no notification is sent.
        if (values == null) {
            return null;
        }
        if (!values.containsKey(PhraseColumns.WORD)) {
            throw new SQLException("Word must be specified");
        }
        if (!values.containsKey(PhraseColumns.WORD_COUNT)) {
            // A missing count defaults to 0 and a missing creation time to the current epoch
            // milliseconds, so callers only need to supply the word.
            values.put(PhraseColumns.WORD_COUNT, "0");
        }
        if (!values.containsKey(PhraseColumns.WORD_CRATED_TIME)) {
            values.put(PhraseColumns.WORD_CRATED_TIME, System.currentTimeMillis());
        }

        long id = dbHelper.getWritableDatabase().insert("words", PhraseColumns.WORD, values);
        // insert returns -1 on failure, and any row id below 1 also yields null instead of a URI.
        if (id < 1) {
            return null;
        }
        Uri uriRes = ContentUris.withAppendedId(PhraseColumns.contentUri, id);
        getContext().getContentResolver().notifyChange(uriRes, null);
        return uriRes;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int returnCount;
        // The writable database is opened before the URI is checked, so even a rejected URI opens
        // the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == URI_CODE) {
            try {
                returnCount = db.delete("words", selection, selectionArgs);
            } catch (SQLiteFullException e) {
                Log.e("TPMS", "PhraseProvider e = " + e.getMessage());
                returnCount = 0;
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return returnCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == URI_CODE) {
            int affectedRows = dbHelper.getWritableDatabase().update("words", values, selection, selectionArgs);
            // Observers are notified even when no rows changed; database errors other than a full
            // disk propagate to the caller.
            getContext().getContentResolver().notifyChange(uri, null);
            return affectedRows;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
