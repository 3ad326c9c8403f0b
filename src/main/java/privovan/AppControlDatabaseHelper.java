/*
 * Stores per-package notification control settings in one SQLite table, app_control_config, keyed
 * by package name. Rule updates arrive as a RuleListBean through replaceAppRules, which clears
 * every rule flag, inserts rows for new packages and then rewrites the rule columns of every
 * listed package. A separate inControl flag is set through insertPackages and markInControl and is
 * reset by clearInControl. Show tracking pairs a last show time with a daily shown count. Each
 * getter reads one column for one package and returns a default when the row is missing or the
 * query fails.
 */
package privovan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.hola.cms.bean.RuleListBean;

import java.util.ArrayList;
import java.util.List;

import util.TimeUtils;

public class AppControlDatabaseHelper extends SQLiteOpenHelper {

    public AppControlDatabaseHelper(Context context) {
        // Database file name and schema version 1; onUpgrade is empty, so raising this number
        // leaves the existing table unchanged.
        super(context, "com_example_noti_manager_config.db", null, 1);
    }

    /**
     * Each xxxControl column holds a 0 or 1 flag next to the value it gates. pkgName is the
     * primary key, which lets the INSERT OR IGNORE statements skip packages that already have a
     * row. Errors are logged and swallowed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE app_control_config(pkgName TEXT  PRIMARY KEY,inControl INTEGER, keyWordsControl INTEGER, imageControl INTEGER, appSimilarControl INTEGER, appSimilarTime INTEGER, appOneDayMaxControl INTEGER, appOneDayMaxSize INTEGER, appOneDayShowedSize INTEGER, appTimeIntervalControl INTEGER, appTimeInterval INTEGER, appLastShowNotiTime INTEGER, appDisableShowTimeControl INTEGER, appDisableShowTime TEXT, appRuleControl INTEGER)");
        } catch (SQLException e) {
            Log.e("HolaCMSDatabaseHelper", "HolaCMSDatabaseHelper onCreate SQLException:" + e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("HolaCMSDatabaseHelper", "HolaCMSDatabaseHelper onCreate Exception:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * 更新AppRule规则表
     */
    private void updateAppRules(RuleListBean appRuleBean) {
        // appRule must be non-null, or size() throws. Each update touches only an existing row for
        // pkgName and runs as its own write outside any transaction.
        List<RuleListBean.AppRule> ruleInfos = appRuleBean.appRule;
        SQLiteDatabase db = getWritableDatabase();
        RuleListBean.AppRule appRuleInfo;
        ContentValues contentValues;
        for (int i=0; i<ruleInfos.size(); i++) {
            appRuleInfo = ruleInfos.get(i);
            contentValues = new ContentValues();
            // A control flag and its value are written together. For example, appRepeatTime 0
            // stores flag 0 and value 0, while a null value stores flag 0 and NULL.
            contentValues.put("appSimilarControl", toFlag(appRuleInfo.appRepeatTime));
            contentValues.put("appSimilarTime", appRuleInfo.appRepeatTime);
            contentValues.put("appOneDayMaxControl", toFlag(appRuleInfo.appOneDayMaxSize));
            contentValues.put("appOneDayMaxSize", appRuleInfo.appOneDayMaxSize);
            contentValues.put("appTimeIntervalControl", toFlag(appRuleInfo.appTimeInterval));
            contentValues.put("appTimeInterval", appRuleInfo.appTimeInterval);
            contentValues.put("appDisableShowTimeControl", textToFlag(appRuleInfo.appDisableShowTime));
            contentValues.put("appDisableShowTime", appRuleInfo.appDisableShowTime);
            // Turns back on the rule flag that clearAppRuleControl reset for every row.
            contentValues.put("appRuleControl", 1);
            db.update("app_control_config",contentValues,"pkgName=?",new String[]{appRuleInfo.pkgName});
        }
    }

    /**
     * Returns 0 for null or zero and 1 for any other value, negatives included, so -5 gives 1.
     */
    private int toFlag(Integer value) {
        if (value != null && value!= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * TextUtils.isEmpty checks only for null and zero length, so " " still counts as set and gives
     * 1.
     */
    private int textToFlag(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return 1;
    }

    /**
     * New rows start with appOneDayShowedSize 0, appLastShowNotiTime 0 and appRuleControl 1.
     * Parameters 2 to 4, and any null rule value, stay unbound, so those columns are NULL. Rows that already exist are
     * skipped.
     */
    private void insertAppRules(RuleListBean appRuleBean) {
        List<RuleListBean.AppRule> ruleInfos = appRuleBean.appRule;
        SQLiteDatabase db = getWritableDatabase();
        // The batch commits only if every row executes. Any caught exception skips
        // setTransactionSuccessful, so endTransaction rolls back every insert of this call.
        db.beginTransaction();
        try {
            for (int i=0; i<ruleInfos.size(); i++) {
                RuleListBean.AppRule appRuleInfo = ruleInfos.get(i);
                SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR IGNORE INTO app_control_config(pkgName,inControl,keyWordsControl,imageControl,appSimilarControl,appSimilarTime,appOneDayMaxControl,appOneDayMaxSize,appOneDayShowedSize,appTimeIntervalControl,appTimeInterval,appLastShowNotiTime,appDisableShowTimeControl,appDisableShowTime,appRuleControl)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // Binding a null pkgName throws IllegalArgumentException; the generic catch below
                // logs it and the batch rolls back.
                sqLiteStatement.bindString(1, appRuleInfo.pkgName);
                sqLiteStatement.bindLong(5, toFlag(appRuleInfo.appRepeatTime));
                if (appRuleInfo.appRepeatTime != null) sqLiteStatement.bindLong(6, appRuleInfo.appRepeatTime);
                sqLiteStatement.bindLong(7, toFlag(appRuleInfo.appOneDayMaxSize));
                if (appRuleInfo.appOneDayMaxSize != null) sqLiteStatement.bindLong(8, appRuleInfo.appOneDayMaxSize);
                sqLiteStatement.bindLong(9, 0);
                sqLiteStatement.bindLong(10, toFlag(appRuleInfo.appTimeInterval));
                if (appRuleInfo.appTimeInterval != null) sqLiteStatement.bindLong(11, appRuleInfo.appTimeInterval);
                sqLiteStatement.bindLong(12, 0);
                sqLiteStatement.bindLong(13, textToFlag(appRuleInfo.appDisableShowTime));
                if (appRuleInfo.appDisableShowTime != null) sqLiteStatement.bindString(14, appRuleInfo.appDisableShowTime);
                sqLiteStatement.bindLong(15, 1);
                // An existing row that is skipped keeps its inControl flag and show counters;
                // updateAppRules refreshes its rule columns afterwards.
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } catch (IllegalStateException | SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * The order of these steps matters. Clearing first leaves appRuleControl 0 on packages missing
     * from the new list, inserting creates rows for new packages, and updating then rewrites the
     * rule columns of rows the insert skipped. Example: existing rows A and B with new rules for B
     * and C end as A at 0, B updated to 1 and C inserted with 1. The steps are separate writes,
     * not one transaction. A null bean changes nothing.
     */
    public void replaceAppRules(RuleListBean appRuleBean) {
        if (appRuleBean == null) {
            return;
        }
        clearAppRuleControl();
        insertAppRules(appRuleBean);
        updateAppRules(appRuleBean);
    }

    /**
     * Sets the flag only on rows that already exist; unlike insertPackages, names with no row are
     * ignored. Each update is a separate write.
     */
    public void markInControl(List<String> pkgList) {
        SQLiteDatabase db = getWritableDatabase();
        String pkgName;
        ContentValues contentValues;
        for (int i=0; i<pkgList.size(); i++) {
            pkgName = pkgList.get(i);
            contentValues = new ContentValues();
            contentValues.put("inControl", 1);
            db.update("app_control_config",contentValues,"pkgName=?",new String[]{pkgName});
        }
    }

    /**
     * New rows get inControl 1 and NULL in every other column. A package that already has a row is
     * left unchanged, even if its inControl is 0. Exceptions other than the two caught types, such
     * as a null name at bindString, propagate after endTransaction rolls the batch back.
     */
    public void insertPackages(List<String> pkgList) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i=0; i<pkgList.size(); i++) {
                String pkg = pkgList.get(i);
                SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR IGNORE INTO app_control_config(pkgName,inControl)values(?,?)");
                sqLiteStatement.bindString(1, pkg);
                sqLiteStatement.bindLong(2, 1);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } catch (IllegalStateException | SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores wall-clock milliseconds, which getOneDayShowedSize uses to decide whether the stored
     * count belongs to today. A package without a row is left as it is.
     */
    public void updateLastShowTime(String pkgName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("appLastShowNotiTime", System.currentTimeMillis());
            db.update("app_control_config",contentValues,"pkgName=?",new String[]{pkgName});
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getOneDayShowedSize reads 0 when the last show time is not today, so the first increment of
     * a day writes 1: a stored count of 7 from yesterday becomes 1. That day check reads
     * appLastShowNotiTime, so calling updateLastShowTime first on a new day would make yesterday's
     * 7 read as today's count and write 8. Only SQLException is caught here.
     */
    public void incrementOneDayShowedSize(String pkgName) {
        try {
            int oldOneDayShowedSize = getOneDayShowedSize(pkgName);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("appOneDayShowedSize", ++oldOneDayShowedSize);
            db.update("app_control_config",contentValues,"pkgName=?",new String[]{pkgName});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null where clause updates every row; exceptions are not caught here.
     */
    public void clearAppRuleControl() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("appRuleControl", 0);
        db.update("app_control_config",contentValues,null,null);
    }

    /**
     * Resets inControl on every row; exceptions propagate to the caller.
     */
    public void clearInControl() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("inControl", 0);
        db.update("app_control_config",contentValues,null,null);
    }

    /**
     * True only when a row exists and the stored value equals 1; a missing row or any exception
     * gives false.
     */
    public boolean isAppRuleEnabled(String appPkg) {
        Cursor cursor = null;
        boolean isInControl = false;
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appRuleControl"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                isInControl = cursor.getInt(cursor.getColumnIndex("appRuleControl")) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isInControl;
    }

    /**
     * Returns 0 when the package has no row or the query fails.
     */
    public Long getAppSimilarTime(String appPkg) {
        Cursor cursor = null;
        Long appSimilarTime = 0L;
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appSimilarTime"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                appSimilarTime = cursor.getLong(cursor.getColumnIndex("appSimilarTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appSimilarTime;
    }

    /**
     * Returns an empty list, never null, when no row matches or the query fails. There is no ORDER
     * BY, so the order is whatever SQLite returns.
     */
    public List<String> getInControlPackages() {
        Cursor cursor = null;
        List<String> pkgList = new ArrayList<>();
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"pkgName"}, "inControl=?", new String[]{"1"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                pkgList.add(cursor.getString(cursor.getColumnIndex("pkgName")));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pkgList;
    }

    /**
     * The stored count is used only when TimeUtils.isToday reports the last show time as today.
     * Otherwise 0 is returned without a query, and the stored value stays in the table until
     * incrementOneDayShowedSize overwrites it. A missing row or a failed query also gives 0.
     */
    public int getOneDayShowedSize(String appPkg) {
        Long lastShowNotiTime = getLastShowNotiTime(appPkg);
        boolean saveDay = TimeUtils.isToday(lastShowNotiTime);
        int oneDayShowedSize;
        if (saveDay) {
            oneDayShowedSize = 0;
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query("app_control_config", new String[]{"appOneDayShowedSize"}, "pkgName=?", new String[]{appPkg}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    oneDayShowedSize = cursor.getInt(cursor.getColumnIndex("appOneDayShowedSize"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return oneDayShowedSize;
        }
        return 0;
    }

    /**
     * Returns an empty string only when no row is found or the query fails; otherwise it returns
     * the cursor's value for the stored text.
     */
    public String getAppDisableShowTime(String appPkg) {
        Cursor cursor = null;
        String appDisableShowTime = "";
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appDisableShowTime"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                appDisableShowTime = cursor.getString(cursor.getColumnIndex("appDisableShowTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appDisableShowTime;
    }

    /**
     * Returns 0 when the package has no row or the query fails; getOneDayShowedSize passes this
     * value to TimeUtils.isToday.
     */
    public Long getLastShowNotiTime(String appPkg) {
        Cursor cursor = null;
        Long lastShowNotiTime = 0L;
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appLastShowNotiTime"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                lastShowNotiTime = cursor.getLong(cursor.getColumnIndex("appLastShowNotiTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return lastShowNotiTime;
    }


    /**
     * Unlike the other numeric getters, this one defaults to null, so a missing row or a failed
     * query returns null and a caller that unboxes the result must check for it.
     */
    public Long getOneDayMaxSize(String appPkg) {
        Cursor cursor = null;
        Long oneDayMaxSize = null;
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appOneDayMaxSize"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                oneDayMaxSize = cursor.getLong(cursor.getColumnIndex("appOneDayMaxSize"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return oneDayMaxSize;
    }

    /**
     * Returns 0 when the package has no row or the query fails.
     */
    public Long getAppTimeInterval(String appPkg) {
        Cursor cursor = null;
        Long appTimeInterval = 0L;
        try {
            cursor = getReadableDatabase().query("app_control_config", new String[]{"appTimeInterval"}, "pkgName=?", new String[]{appPkg}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                appTimeInterval = cursor.getLong(cursor.getColumnIndex("appTimeInterval"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appTimeInterval;
    }

}
