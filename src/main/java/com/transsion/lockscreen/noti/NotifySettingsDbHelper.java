/*
 * Owns a SQLite database with four package tables (denied, default, allowed, no-icon) that share
 * the columns pkg, ch, level and flag, plus a name/value config table, and maps integer types 1 to
 * 5 onto them. Writes go through setNotificationData, putConfigValue and deleteData. Batch writes
 * run in one transaction and, after it commits, call notifyChange, which sends a ContentResolver
 * change notification on a URI for types 1, 3, 4 and 5. notifyChange uses the static appContext
 * that getInstance replaces on every call, so getInstance has to run first. Schema changes drop
 * and recreate all tables, discarding their rows.
 */
package com.transsion.lockscreen.noti;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class NotifySettingsDbHelper extends SQLiteOpenHelper {

    private static final String NOTIFY_DB_NAME = "lockscreen_notify_settings.db";
    /**
     * A stored database at a higher version goes through onDowngrade, which rebuilds every table
     * empty.
     */
    private static final int DB_VERSION = 1;
    /**
     * Created from the application context on the first getInstance call; the synchronized
     * getInstance ensures it is built once.
     */
    private static NotifySettingsDbHelper instance = null;
    /**
     * Replaced on every getInstance call with whatever context the caller passes. notifyChange
     * reads it, so getInstance must have run before any notification is sent.
     */
    public static Context appContext = null;

    private NotifySettingsDbHelper(Context context) {
        super(context, NOTIFY_DB_NAME, null /* factory */, DB_VERSION);
    }

    public synchronized static NotifySettingsDbHelper getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new NotifySettingsDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("os_lock_noti_DatabaseHelper", "onCreate: ");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("os_lock_noti_DatabaseHelper", "onUpgrade: ");
        if (oldVersion < 1) {
            // Drop old table and create newest one directly.
            Log.w("os_lock_noti_DatabaseHelper", "Detected schema version '" + oldVersion + "'. Index " + "needs to be rebuilt for schema version '" + newVersion + "'.");
            dropTables(db);
            createTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table and create newest one directly.
        Log.w("os_lock_noti_DatabaseHelper", "Detected schema version '" + oldVersion + "'. Index " + "needs to be rebuilt for schema version '" + newVersion + "'.");
        // Any downgrade discards all rows in every table, including the allowed list seeded at
        // first attach.
        dropTables(db);
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        Log.i("os_lock_noti_DatabaseHelper", "setupTables");
        // pkg is the primary key, so INSERT OR REPLACE keeps one row per package per table, and a
        // repeated package overwrites its channel, level and flag.
        db.execSQL("CREATE TABLE nt_denied_list(pkg TEXT PRIMARY KEY, ch TEXT, level INTEGER, flag INTEGER)");
        db.execSQL("CREATE TABLE nt_default_list(pkg TEXT PRIMARY KEY, ch TEXT, level INTEGER, flag INTEGER)");
        db.execSQL("CREATE TABLE nt_allowed_list(pkg TEXT PRIMARY KEY, ch TEXT, level INTEGER, flag INTEGER)");
        // Keyed by name; putConfigValue replaces the value for an existing name.
        db.execSQL("CREATE TABLE nt_config(name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE nt_noicon_list(pkg TEXT PRIMARY KEY, ch TEXT, level INTEGER, flag INTEGER)");
    }

    /**
     * IF EXISTS lets this run on a database that is missing some of the tables.
     */
    void dropTables(SQLiteDatabase db) {
        Log.d("os_lock_noti_DatabaseHelper", "dropTables: ");
        db.execSQL("DROP TABLE IF EXISTS nt_denied_list");
        db.execSQL("DROP TABLE IF EXISTS nt_default_list");
        db.execSQL("DROP TABLE IF EXISTS nt_allowed_list");
        db.execSQL("DROP TABLE IF EXISTS nt_config");
        db.execSQL("DROP TABLE IF EXISTS nt_noicon_list");
    }

    public Cursor queryNotificationData(int type, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        String tableName = null;
        // Type 4 can be queried here but not written through setNotificationData or deleteData,
        // which have no case 4; config rows go through putConfigValue.
        switch (type) {
            case 1:
                tableName = "nt_denied_list";
                break;
            case 2:
                tableName = "nt_default_list";
                break;
            case 3:
                tableName = "nt_allowed_list";
                break;
            case 4:
                tableName = "nt_config";
                break;
            case 5:
                tableName = "nt_noicon_list";
                break;
            default:
                break;
        }

        // Returns null when the query throws; a non-null cursor belongs to the caller, who must
        // close it.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query(tableName,         // The table to query
                    null,         // The array of columns to return (pass null to get all)
                    selection,    // The columns for the WHERE clause
                    selectionArgs,    // The values for the WHERE clause
                    groupBy,    // The GROUP BY clause
                    null,    // don't filter by row groups
                    orderBy   // The sort order
            );
        } catch (Exception e) {
            Log.e("os_lock_noti_DatabaseHelper", "getNotificationData: e = " + e.getMessage());
        }
        return cursor;
    }

    public void setNotificationData(int type, List<NotifyConfigManager.NotifyEntry> data) {
        // Null or empty input returns before the database is opened, so nothing is written and no
        // notification is sent.
        if (data == null || data.isEmpty()) {
            return;
        }
        Log.d("os_lock_noti_DatabaseHelper", "setNotificationData: type = " + type + ", data.size = " + data.size());
        String tableName = null;

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = this.getWritableDatabase();
            switch (type) {
                case 1:
                    tableName = "nt_denied_list";
                    break;
                case 2:
                    tableName = "nt_default_list";
                    break;
                case 3:
                    tableName = "nt_allowed_list";
                    break;
                case 5:
                    tableName = "nt_noicon_list";
                    break;
                default:
                    break;
            }

            db.beginTransaction();
            // Compiled once and rebound per row, with all rows committing together. An exception
            // mid-batch skips setTransactionSuccessful, so finally ends the transaction and rolls
            // back the whole batch.
            stmt = db.compileStatement("INSERT OR REPLACE INTO " + tableName + "(pkg,ch,level,flag) VALUES(?,?,?,?);");
            for (int index = 0; index < data.size(); index++) {
                // bindString rejects null, so packageName and channel must be non-null; the
                // callers set channel to "".
                stmt.bindString(1, data.get(index).packageName);
                stmt.bindString(2, data.get(index).channel);
                stmt.bindLong(3, data.get(index).level);
                stmt.bindLong(4, data.get(index).flag);
                stmt.execute();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // Clearing db marks the transaction as ended, so finally does not call endTransaction
            // a second time.
            db = null;

            // Runs after endTransaction, once the batch is committed. Type 2 has no URI,
            // so writes to the default list notify no one.
            notifyChange(type, "setNotificationData");
        } catch (Exception e) {
            Log.e("os_lock_noti_DatabaseHelper", "setNotificationData: e = " + e.getMessage());
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores value.toString() under name as a single statement with no transaction. For example,
     * putConfigValue("level", 2) stores "2" and notifies the type 4 URI; any other name changes
     * silently.
     */
    public void putConfigValue(String name, Object value) {
        if (value == null) {
            return;
        }
        Log.d("os_lock_noti_DatabaseHelper", "putConfigValue: key = " + name + ", value = " + value.toString());

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = this.getWritableDatabase();
            stmt = db.compileStatement("INSERT OR REPLACE INTO nt_config(name,value) VALUES(?,?);");

            stmt.bindString(1, name);
            stmt.bindString(2, value.toString());
            stmt.execute();
            if ("level".equals(name)) {
                notifyChange(4, "putConfigValue");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    public void deleteData(int type, String[] keyArray) {
        // Null or empty arrays return early, which is why saveNtConfigData's call with no delete
        // list writes nothing.
        if (keyArray == null || keyArray.length == 0) {
            return;
        }
        Log.d("os_lock_noti_DatabaseHelper", "deleteNotificationData: type = " + type + " length = " + keyArray.length);
        String tableName = null;
        switch (type) {
            case 1:
                tableName = "nt_denied_list";
                break;
            case 2:
                tableName = "nt_default_list";
                break;
            case 3:
                tableName = "nt_allowed_list";
                break;
            case 5:
                tableName = "nt_noicon_list";
                break;
            default:
                break;
        }

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            for (int index = 0; index < keyArray.length; index++) {
                // One delete per key inside one transaction; a key matching no row is skipped, and
                // notifyChange fires once after the commit.
                db.delete(tableName, "pkg = ?", new String[]{keyArray[index]});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db = null;
            notifyChange(type, "deleteNotificationData");
        } catch (Exception e) {
            Log.e("os_lock_noti_DatabaseHelper", "deleteNotificationData: e " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * option:1-denyList 3-allowList 4-level 5-noicon
     * */
    public void notifyChange(int option, String fromAt) {
        // Option 2 or any other value maps to no URI and returns without notifying; fromAt appears
        // only in the log.
        Uri uri = null;
        if (option == 3) {
            uri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/allowedlist");
        } else if (option == 1) {
            uri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/deniedlist");
        } else if (option == 4) {
            uri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/level");
        } else if (option == 5) {
            uri = Uri.parse("content://com.transsion.locknotification.NotificationCfgProvider/noiconlist");
        }
        if (uri == null) {
            return;
        }

        Log.e("os_lock_noti_DatabaseHelper", "notifyChangeForOberver: uri = "+ uri.getPath() +"--- observer from = " + fromAt);
        // A null observer excludes no one, so every ContentObserver registered on that URI is
        // called. The context comes from the last getInstance call.
        NotifySettingsDbHelper.appContext.getContentResolver().notifyChange(uri, null);
    }
}
