/*
 * Stores one limit row per package (cap, period in days, start time, current count) in a local
 * SQLite table and maps it to and from AppLimitItem. addItem, updateCount, updateItem and
 * deleteAll write, and queryItem reads a row back. Each operation times itself through logIfSlow.
 * The methods print database errors and swallow them rather than throwing.
 */
package notification.limit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

public class AppLimitDatabase extends SQLiteOpenHelper {

    private static final java.lang.String DB_NAME = "com_example_sys_noti_config.db";
    private static final int DB_VERSION = 1;
    private static final java.lang.String TABLE_CONFIG = "sys_noti_config";
    /**
     * Static, so setDebug on any instance switches the entry and exit logging for all instances.
     */
    private static boolean debug = false;
    private static final String TAG="FakeNotification";

    public AppLimitDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    private void logIfSlow(String op, long startTime){
        long actualTime = SystemClock.elapsedRealtime() - startTime;
        // The threshold is 15 ms of elapsedRealtime, which keeps counting during sleep; a start of
        // 1000 and a current value of 1020 give 20, so a warning is logged.
        if(actualTime > 15){
            Log.w(TAG, op + ", check fake notification rule take too long more than "+15+", actualTime="+actualTime);
        }
    }

    public void addItem(AppLimitItem item){
        try {
            if(debug){
                Log.d(TAG, "add E");
            }
            SQLiteDatabase db = getWritableDatabase();
            long start = SystemClock.elapsedRealtime();
            // pkg is the primary key, so inserting a package that already has a row fails; the
            // exception is caught below and the existing row stays. Every value is bound as a
            // string, and INTEGER column affinity stores the numeric ones as numbers.
            db.execSQL("insert into "+TABLE_CONFIG+"(pkg,num,period,startTime,count)values " +
                    "(?,?,?,?,?)", new String[]{item.packageName, ""+item.number,
                    ""+item.period, item.startTime + "", item.getCount()+""});
            logIfSlow("add", start);
            if(debug){
                Log.d(TAG, "add X");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteAll(){
        try {
            if(debug) {
                Log.d(TAG, "deleteAll E");
            }
            // Timing starts before getWritableDatabase here, so the logged time includes opening
            // the database, unlike addItem and queryItem.
            long start = SystemClock.elapsedRealtime();
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from " + TABLE_CONFIG);
            logIfSlow("deleteAll", start);
            if(debug){
                Log.d(TAG, "deleteAll X");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public AppLimitItem queryItem(String pkg){
        AppLimitItem item = null;
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getWritableDatabase();
            long start = SystemClock.elapsedRealtime();
            // A null column list selects all columns, and because pkg is the primary key at most
            // one row matches.
            cursor = db.query(TABLE_CONFIG, null, "pkg=?", new String[]{pkg}, null, null, null);
            logIfSlow("query", start);
            AppLimitItem i = new AppLimitItem();
            item = i;
            // The result is null when no row matches or when the query itself throws.
            if (cursor != null && cursor.moveToFirst()) {
                item.packageName = pkg;
                item.number = cursor.getInt(cursor.getColumnIndex("num"));
                item.period = cursor.getInt(cursor.getColumnIndex("period"));
                item.startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
                // setCount clamps to the number read just above, so num must be loaded before
                // count.
                item.setCount(cursor.getInt(cursor.getColumnIndex("count")));
            } else {
                // no stored row for this package
                item = null;
                Log.w(TAG, "query exception to set item="+item);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on every path, including after exceptions, so the cursor is never left open.
            if(cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public void setDebug(boolean debugStatus){
        if(debug != debugStatus){
            debug = debugStatus;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate db E");
        try {
            long start = SystemClock.elapsedRealtime();
            // IF NOT EXISTS lets this statement run against an existing table without error.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG + "(pkg TEXT PRIMARY KEY, num INTEGER, period INTEGER, startTime INTEGER, count INTEGER )");
            logIfSlow("onCreate", start);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onCreate db X");
    }

    /**
     * Called only when DB_VERSION exceeds the version stored in the file; the empty body leaves
     * the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void updateCount(String pkg, int count){
        try {
            long start = SystemClock.elapsedRealtime();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("count", count);
            // Matches by pkg; a package without a row updates nothing and raises no error. The
            // count is written as given, with no clamp to num.
            db.update(TABLE_CONFIG, values, "pkg=?", new String[]{pkg});
            logIfSlow("update count", start);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void updateItem(AppLimitItem item){
        try {
            long start = SystemClock.elapsedRealtime();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // getCount is already clamped by setCount; only count and startTime change, while num
            // and period keep their inserted values.
            values.put("count", item.getCount());
            values.put("startTime", item.startTime);
            db.update(TABLE_CONFIG, values, "pkg=?", new String[]{item.packageName});
            logIfSlow("update item", start);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }
}
