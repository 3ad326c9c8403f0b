/*
 * Opens the "push_provider.db" database at schema version 2 and defines the layout of its single
 * "active" table. onCreate builds the table for a new install, and onUpgrade moves a version 1
 * database to version 2 by adding the vaid column.
 */
package push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.transsion.push.utils.PushLogUtils;

final class ActiveDbHelper extends SQLiteOpenHelper {
    public ActiveDbHelper(Context context) {
        super(context, "push_provider.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // On failure the error is logged and the transaction ends without being marked
            // successful, so the table is never left half created.
            db.beginTransaction();
            createActiveTable(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogUtils.LOG.i(Log.getStackTraceString(e));
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        PushLogUtils.LOG.i("Upgrading app, replacing twibida DB oldVersion = " + oldVersion);
        try {
            sqLiteDatabase.beginTransaction();
            // ALTER keeps the existing rows. If it fails, the table is dropped and rebuilt empty,
            // which loses the stored registrations. If that also fails, the outer catch skips
            // setTransactionSuccessful and the changes roll back.
            if (oldVersion < 2) {
                try {
                    sqLiteDatabase.execSQL("ALTER TABLE active ADD COLUMN vaid TEXT");
                } catch (SQLiteException e) {
                    PushLogUtils.LOG.i(Log.getStackTraceString(e));
                    sqLiteDatabase.execSQL("DROP TABLE active");
                    createActiveTable(sqLiteDatabase);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogUtils.LOG.i(e.toString());
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void createActiveTable(SQLiteDatabase sqLiteDatabase) {
        // Making pkg the primary key is what lets ActiveAppDao.update replace an app's row instead
        // of adding a second one.
        sqLiteDatabase.execSQL("create table " + "active" + "(" + "pkg" + " text PRIMARY KEY, " + "appId" + " text, " + "appKey" + " text, " + "vaid" + " text, " + "token" + " text, " + "update_time" + " long, " + "noticeEnable" + " integer, " + "sdkVersion" + " text, " + "sdkVersionCode" + " integer)");
    }
}
