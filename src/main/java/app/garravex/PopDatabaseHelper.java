/*
 * Owns the SQLite file lockscreen_pop_settings.db, which holds four package tables keyed by pkg
 * and a name/value config table. Callers pick a table by integer type: 1 block, 2 app, 3 notip, 4
 * filter, with 5 for config accepted only by queryPopData. Writes use INSERT OR REPLACE, so adding
 * a package again overwrites its row. Batch inserts and deletes each run inside one transaction,
 * and the readers turn cursors into lists of pkg values. getInstance hands out one shared helper
 * and records the latest caller's context for file deletion and GarraVexManager callbacks.
 */
package app.garravex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "os_lock_pop_DatabaseHelper";
    /**
     * Overwritten on every getInstance call with the caller's context as passed, not its
     * application context. dropDatabaseFile and putAppState depend on it, so getInstance must have
     * run first.
     */
    public static Context appContext;
    private static PopDatabaseHelper sInstance;

    private PopDatabaseHelper(Context context) {
        // Schema version 1 with no cursor factory; the tables come from onCreate when the file is
        // first opened.
        super(context, "lockscreen_pop_settings.db", (SQLiteDatabase.CursorFactory) null, 1);
    }

    private void createTables(SQLiteDatabase db) {
        Log.i(TAG, "setupTables");
        // Every package table uses pkg as its primary key, which lets the INSERT OR REPLACE writes
        // replace rows rather than duplicate them.
        db.execSQL("CREATE TABLE pop_block_list(pkg TEXT PRIMARY KEY )");
        db.execSQL("CREATE TABLE pop_app_list(pkg TEXT PRIMARY KEY, state TEXT,count INTEGER)");
        db.execSQL("CREATE TABLE pop_notip_list(pkg TEXT PRIMARY KEY, state TEXT)");
        db.execSQL("CREATE TABLE pop_filter_list(pkg TEXT PRIMARY KEY )");
        db.execSQL("CREATE TABLE pop_config(name TEXT PRIMARY KEY, value TEXT)");
    }

    /**
     * Both the method and the inner block lock on the class. The helper is built once from the
     * application context, while appContext follows every call.
     */
    public static synchronized PopDatabaseHelper getInstance(Context context) {
        synchronized (PopDatabaseHelper.class) {
            appContext = context;
            if (sInstance == null) {
                sInstance = new PopDatabaseHelper(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    /**
     * description: 更新notip数据库状态
     *
     * @param key   notip_pkgname
     * @param state notip state
     */
    public void updateNotipState(String key, Object state) {
        // state must be non-null, because toString is called here outside the try. The row for key
        // is inserted or replaced with state stored as text.
        Log.d(TAG, "updateNotipState: key = " + key + ", state = " + state.toString());
        SQLiteStatement sQLiteStatement = null;
        try {
            try {
                sQLiteStatement = getWritableDatabase().compileStatement("INSERT OR REPLACE INTO pop_notip_list(pkg,state) VALUES(?,?);");
                sQLiteStatement.bindString(1, key);
                sQLiteStatement.bindString(2, state.toString());
                sQLiteStatement.execute();
            } catch (Exception e) {
                Log.d(TAG, "updateNotipState: e = " + e.getMessage());
                e.printStackTrace();
            }
        } finally {
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
        }
    }

    public void deletePopData(int type, String[] packages) {
        // A null or empty array returns before the database is opened.
        if (packages == null || packages.length == 0) {
            return;
        }
        Log.d(TAG, "deletePopData: type = " + type + " length = " + packages.length);
        SQLiteDatabase db = getWritableDatabase();
        String table = null;
        // Types 1 to 4 map to the block, app, notip and filter tables; config type 5 has no branch
        // here and leaves table null.
        if (type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type == 4) {
                        table = "pop_filter_list";
                    }
                } else {
                    table = "pop_notip_list";
                }
            } else {
                table = "pop_app_list";
            }
        } else {
            table = "pop_block_list";
        }
        // All deletes share one transaction. If any delete throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch; a failure on the third of five
        // packages keeps all five rows.
        db.beginTransaction();
        try {
            for (String pkg : packages) {
                db.delete(table, "pkg = ?", new String[]{pkg});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "deletePopData: e " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    void dropDatabaseFile() {
        // Uses appContext, so a prior getInstance call is required. A missing file is skipped, and
        // SQLiteDatabase.deleteDatabase also removes the file's journal companions.
        File databasePath = appContext.getDatabasePath("lockscreen_pop_settings.db");
        if (databasePath != null && databasePath.exists()) {
            SQLiteDatabase.deleteDatabase(databasePath);
            Log.d(TAG, "dropGarraVexDatabase: delete lockscreen_pop_settings.db completed");
        }
    }

    public void dropTables(SQLiteDatabase db) {
        Log.d(TAG, "dropTables: ");
        // IF EXISTS lets this run on a database holding some or none of the tables, for example
        // after an earlier drop.
        db.execSQL("DROP TABLE IF EXISTS pop_block_list");
        db.execSQL("DROP TABLE IF EXISTS pop_app_list");
        db.execSQL("DROP TABLE IF EXISTS pop_notip_list");
        db.execSQL("DROP TABLE IF EXISTS pop_filter_list");
        db.execSQL("DROP TABLE IF EXISTS pop_config");
    }

    public List<String> getAppCloseList() {
        ArrayList arrayList = new ArrayList();
        // Returns only app rows whose state text is exactly "0". A null cursor from queryPopData
        // yields an empty list.
        Cursor cursor = queryPopData(2, "state=?", new String[] { "0", }, null, null);
        try {
            while (cursor != null) {
                if (!cursor.moveToNext()) {
                    break;
                }
                arrayList.add(cursor.getString(cursor.getColumnIndex("pkg")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDbAppCloseList: e = " + e.toString());
            cursor.close();
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
        return arrayList;
    }

    public List<String> getBlockList() {
        ArrayList arrayList = new ArrayList();
        // Reads every block row in query order; a null cursor yields an empty list.
        Cursor cursor = queryPopData(1, null, null, null, null);
        try {
            while (cursor != null) {
                if (!cursor.moveToNext()) {
                    break;
                }
                arrayList.add(cursor.getString(cursor.getColumnIndex("pkg")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDbBlockList: e = " + e.toString());
            cursor.close();
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
        return arrayList;
    }

    public List<String> getFilterList() {
        ArrayList arrayList = new ArrayList();
        // Same pattern as getBlockList, applied to the filter table (type 4).
        Cursor cursor = queryPopData(4, null, null, null, null);
        try {
            while (cursor != null) {
                if (!cursor.moveToNext()) {
                    break;
                }
                arrayList.add(cursor.getString(cursor.getColumnIndex("pkg")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDbfilterList: e = " + e.toString());
            cursor.close();
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
        return arrayList;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: ");
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade drops all five tables and recreates them empty, discarding every stored
        // list and config row.
        Log.i(TAG, "Detected schema version '" + oldVersion + "'. Index needs to be rebuilt for schema version '" + newVersion + "'.");
        dropTables(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade: ");
        // Rebuilds only when coming from a version below 1; at version 1 and above the tables are
        // kept as they are.
        if (oldVersion < 1) {
            Log.w(TAG, "Detected schema version '" + oldVersion + "'. Index needs to be rebuilt for schema version '" + newVersion + "'.");
            dropTables(db);
            createTables(db);
        }
    }

    public int getConfigInt(String name, int i) {
        // The default passed here is i as text, so a missing row returns i. i is also returned
        // when the stored text is not an integer: "abc" gives i, "3" gives 3.
        String configValue = getConfigValue(name, String.valueOf(i));
        if (configValue != null) {
            try {
                return Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return i;
            }
        }
        return i;
    }

    /**
     * description: 查询Records
     *
     * @param type 1:block,2:app,3:notip,4:filter,5:config
     * @return android.database.Cursor
     */
    public Cursor queryPopData(int type, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        Log.d(TAG, "getPopData: type = " + type);
        Cursor cursor = null;
        // Nested ternary mapping 1 block, 2 app, 3 notip, 4 filter, 5 config, and any other type
        // to null. A failure opening or querying is logged and null is returned, so callers must
        // handle a null cursor and close any cursor they receive.
        String table = type != 1 ? type != 2 ? type != 3 ? type != 4 ? type != 5 ? null : "pop_config" : "pop_filter_list" : "pop_notip_list" : "pop_app_list" : "pop_block_list";
        try {
            cursor = getReadableDatabase().query(table, null, selection, selectionArgs, groupBy, null, orderBy);
        } catch (Exception e) {
            Log.e(TAG, "getPopData: e = " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    public String getConfigValue(String key, String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("pop_config", new String[] { "value", }, "name=?", new String[] { key }, null, null, null);
            // Only the first matching row is read. A NULL value falls back to defaultValue.
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null) {
                    defaultValue = value;
                }
                return defaultValue;
            }
            if (cursor != null) {
                cursor.close();
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The app row is inserted or replaced with the state text and count. Afterwards, even if the
     * write failed, state "1" calls updatePopApps with false and state "0" with true for this one
     * package; any other state triggers nothing.
     */
    public void putAppState(String key, Object state, int dialogCount) {
        Log.d(TAG, "putConfigValue: key = " + key + ", state = " + state.toString() + ", dialogCount = " + dialogCount);
        SQLiteStatement sQLiteStatement = null;
        try {
            sQLiteStatement = getWritableDatabase().compileStatement("INSERT OR REPLACE INTO pop_app_list(pkg,state,count) VALUES(?,?,?);");
            sQLiteStatement.bindString(1, key);
            sQLiteStatement.bindString(2, state.toString());
            sQLiteStatement.bindLong(3, dialogCount);
            sQLiteStatement.execute();
        } catch (Exception e) {
            Log.d(TAG, "putConfigValue: e = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(key);
        if ("1".equals(state.toString())) {
            GarraVexManager.getInstance(appContext).updatePopApps(arrayList, false, "dbAppHealper---insertAppValue");
        } else if ("0".equals(state.toString())) {
            GarraVexManager.getInstance(appContext).updatePopApps(arrayList, true, "dbAppHealper---insertAppValue");
        }
    }

    /**
     * Stores state as text under key in pop_config for getConfigValue and getConfigInt. For
     * example, putConfigValue("edit", 1) makes getConfigInt("edit", 0) return 1.
     */
    public void putConfigValue(String key, Object state) {
        Log.d(TAG, "putConfigValue pop: key = " + key + ", value = " + state.toString());
        SQLiteStatement sQLiteStatement = null;
        try {
            try {
                sQLiteStatement = getWritableDatabase().compileStatement("INSERT OR REPLACE INTO pop_config(name,value) VALUES(?,?);");
                sQLiteStatement.bindString(1, key);
                sQLiteStatement.bindString(2, state.toString());
                sQLiteStatement.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
        }
    }

    public void setPopData(int type, List<String> data) {
        // A null or empty list returns before any transaction starts.
        if (data == null || data.size() == 0) {
            return;
        }
        Log.d(TAG, "setPopData: type = " + type + ", data.size = " + data.size() + ", data = " + data);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        SQLiteStatement sQLiteStatement = null;
        // Only types 1, 3 and 4 name a table here; the app and config tables have their own
        // writers.
        String str = type != 1 ? type != 3 ? type != 4 ? null : "pop_filter_list" : "pop_notip_list" : "pop_block_list";
        // One compiled statement is rebound for each package inside a single transaction. A
        // failure on any package skips setTransactionSuccessful, so endTransaction rolls back the
        // whole batch. endTransaction runs on both the normal path and the catch path.
        writableDatabase.beginTransaction();
        try {
            try {
                sQLiteStatement = writableDatabase.compileStatement("INSERT OR REPLACE INTO " + str + "(pkg) VALUES(?);");
                for (int i = 0; i < data.size(); i++) {
                    sQLiteStatement.bindString(1, data.get(i));
                    sQLiteStatement.execute();
                }
                writableDatabase.setTransactionSuccessful();
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "setPopData: e = " + e.getMessage());
                e.printStackTrace();
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
            writableDatabase.endTransaction();
        } catch (Throwable th) {
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
            writableDatabase.endTransaction();
            throw th;
        }
    }

    public void setPopNotipData(int type, List<String> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        Log.d(TAG, "setPopNotipData: type = " + type + ", data.size = " + data.size() + ", data = " + data);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Only type 3 maps to a table here.
        String str = type != 3 ? null : "pop_notip_list";
        SQLiteStatement sQLiteStatement = null;
        writableDatabase.beginTransaction();
        try {
            try {
                sQLiteStatement = writableDatabase.compileStatement("INSERT OR REPLACE INTO " + str + "(pkg,state) VALUES(?,?);");
                for (int i = 0; i < data.size(); i++) {
                    sQLiteStatement.bindString(1, data.get(i));
                    // Each listed package gets state "-1", replacing any state updateNotipState
                    // stored for it. The batch commits or rolls back as a whole, as in setPopData.
                    sQLiteStatement.bindString(2, "-1");
                    sQLiteStatement.execute();
                }
                writableDatabase.setTransactionSuccessful();
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "setPopNotipData: e = " + e.getMessage());
                e.printStackTrace();
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
            writableDatabase.endTransaction();
        } catch (Throwable th) {
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
            writableDatabase.endTransaction();
            throw th;
        }
    }
}
