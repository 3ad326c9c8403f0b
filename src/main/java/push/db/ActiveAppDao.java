/*
 * Keeps per-app push registration records in the "active" table of the database opened by
 * ActiveDbHelper, behind a process-wide singleton. init must be called with a Context before any
 * query, delete or update, because each of them opens the database through the helper that init
 * creates. removeUninstalledApps checks a list against the PackageManager, refreshing the versions
 * of installed apps and deleting rows for the rest. update inserts or replaces a row keyed by pkg,
 * and queryAll reads every row back into PushAppInfo objects.
 */
package push.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.transsion.push.bean.PushAppInfo;
import com.transsion.push.utils.PushLogUtils;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAppDao {
    /**
     * Reassigned to the helper's database on every call rather than opened once and kept.
     */
    private SQLiteDatabase database;
    private ActiveDbHelper dbHelper;

    private ActiveAppDao() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and class initialization guarantees it is created once.
     */
    private static final class InstanceHolder {
        private static final ActiveAppDao instance = new ActiveAppDao();
    }

    public static ActiveAppDao getInstance() {
        return InstanceHolder.instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                PushLogUtils.LOG.i("close db fail, e:" + e.getMessage());
            }
        }
    }

    /**
     * Works on the caller's list in place. Installed apps get their versionName and long version
     * code filled in. Apps whose lookup throws, as it does when the package is gone, are removed
     * from the list and have their rows deleted one by one. A null or empty list does nothing.
     */
    public void removeUninstalledApps(Context context, List<PushAppInfo> appInfoList) {
        if (appInfoList != null && appInfoList.size() > 0) {
            List<PushAppInfo> deleteApps = new ArrayList<>();
            for (PushAppInfo appInfo : appInfoList) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appInfo.pkg, 0);
                    appInfo.appVersion = packageInfo.versionName;
                    appInfo.appVersionCode = packageInfo.getLongVersionCode();
                } catch (Exception e) {
                    deleteApps.add(appInfo);
                }
            }
            // Removing after the loop avoids changing the list while it is being iterated.
            appInfoList.removeAll(deleteApps);
            PushLogUtils.LOG.g("check app info, remove app count:" + deleteApps.size());

            // delete removed apps
            if (deleteApps.size() > 0) {
                for (PushAppInfo appInfo : deleteApps) {
                    deleteApps("pkg  = ? ", new String[]{appInfo.pkg});
                }
            }
        }
    }

    /**
     * Returns the number of deleted rows, or -1 when anything throws, including the null helper
     * left when init was not called.
     */
    public int deleteApps(String where, String[] whereArgs) {
        try {
            if (whereArgs != null && whereArgs.length > 0) {
                PushLogUtils.LOG.g("provider delete active app pkg:" + whereArgs[0]);
            }
            database = dbHelper.getWritableDatabase();
            return database.delete("active", where, whereArgs);
        } catch (Exception e) {
            PushLogUtils.LOG.i("delete active app fail, e:" + e.getMessage());
        }
        return -1;
    }

    public void init(Context context) {
        this.dbHelper = new ActiveDbHelper(context);
    }

    /**
     * Returns an empty list when the table has no rows and null on any error. A missing column
     * makes getColumnIndex return -1 and the getter throw, which also yields null. The helper
     * lookup sits outside the try, so calling this before init throws to the caller.
     */
    public ArrayList<PushAppInfo> queryAll() {
        PushLogUtils.LOG.g("query actives");
        database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from active", null);
            if (cursor == null) {
                return null;
            }
            ArrayList<PushAppInfo> appInfos = new ArrayList<>();
            while (cursor.moveToNext()) {
                PushAppInfo app = new PushAppInfo();
                app.pkg = cursor.getString(cursor.getColumnIndex("pkg"));
                app.appId = cursor.getString(cursor.getColumnIndex("appId"));
                app.appKey = cursor.getString(cursor.getColumnIndex("appKey"));
                app.vaid = cursor.getString(cursor.getColumnIndex("vaid"));
                app.token = cursor.getString(cursor.getColumnIndex("token"));
                app.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
                app.sdkVersionCode = cursor.getInt(cursor.getColumnIndex("sdkVersionCode"));
                app.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                app.noticeEnable = cursor.getInt(cursor.getColumnIndex("noticeEnable"));

                appInfos.add(app);
            }
            PushLogUtils.LOG.g("queryActives appInfos:" + appInfos);
            return appInfos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally runs on every return path, including the early null return.
            closeCursor(cursor);
        }
    }

    /**
     * replace acts as insert-or-replace on the pkg primary key, so a second update for the same
     * package overwrites the whole row, and columns absent from values are not kept from the old
     * row. Returns the new row id cast to int, or -1 on failure.
     */
    public int update(ContentValues values) {
        try {
            PushLogUtils.LOG.g("update active app value:" + values);
            database = dbHelper.getWritableDatabase();
            int ret = (int) database.replace("active", null, values);
            PushLogUtils.LOG.g("update active app success");
            return ret;
        } catch (Exception e) {
            PushLogUtils.LOG.i("update active app fail, e:" + e.getMessage());
        }
        return -1;
    }
}
