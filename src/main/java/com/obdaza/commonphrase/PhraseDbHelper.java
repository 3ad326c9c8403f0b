/*
 * Opens the SQLite database behind the phrase provider and creates its single words table, which
 * has an integer id, the word text, a usage count and a creation time.
 */
package com.obdaza.commonphrase;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhraseDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "obdazaCommon.db";

    @TargetApi(27)
    public PhraseDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // setIdleConnectionTimeout is an API 27 method, which is why the constructor carries the
        // TargetApi annotation; idle connections are closed after 30000 ms.
        setIdleConnectionTimeout(30000);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String str = "CREATE TABLE words (_id INTEGER PRIMARY KEY,word TEXT,count LONG,create_time LONG);";
        db.execSQL(str);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
