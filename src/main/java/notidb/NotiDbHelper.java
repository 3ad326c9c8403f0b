package notidb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import entity.AppRuleEntity;
import entity.ChannelRuleEntity;
import rulemodel.RuleEntry;

/**
 * Notification-centre rules: pushed app rules (pkg_app_list, type 1), pushed channel rules
 * (pkg_ch_list, keyed "pkg##channelId"), each with the settings found before the first push
 * ("orgin"), and the lines of the downloaded rule file (pkg_rule_list).
 */
public class NotiDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "os_noti_center_db";
    private static NotiDbHelper instance;

    private NotiDbHelper(Context context) {
        super(context, "noti_center.db", null, 1);
    }

    public static synchronized NotiDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotiDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pkg_app_list(pkg TEXT PRIMARY KEY, orgin TEXT, remote TEXT)");
        db.execSQL("CREATE TABLE pkg_ch_list(pkg_chid TEXT PRIMARY KEY, orgin TEXT, remote TEXT)");
        db.execSQL("CREATE TABLE pkg_rule_list(pkg TEXT PRIMARY KEY, rule TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String tableOf(int type) {
        return type == 1 ? "pkg_app_list" : null;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs) {
        try {
            return getReadableDatabase().query("pkg_ch_list", projection, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "query: e = " + e);
            return null;
        }
    }

    public Cursor queryByType(int type, String[] projection, String selection, String[] selectionArgs) {
        try {
            return getReadableDatabase().query(tableOf(type), projection, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "queryByType: e = " + e);
            return null;
        }
    }

    /**
     * remote is always replaced; orgin only while the stored one is empty, so the first snapshot
     * of an installed app is kept for the restore.
     */
    public void saveAppRules(int type, List<AppRuleEntity> rules) {
        SQLiteDatabase db = getWritableDatabase();
        String table = tableOf(type);
        db.beginTransaction();
        try {
            for (AppRuleEntity rule : rules) {
                ContentValues cv = new ContentValues();
                cv.put("remote", rule.remote);
                if (db.update(table, cv, "pkg=?", new String[]{rule.pkg}) == 0) {
                    cv.put("pkg", rule.pkg);
                    cv.put("orgin", rule.origin);
                    db.insert(table, null, cv);
                } else if (!TextUtils.isEmpty(rule.origin)) {
                    ContentValues origin = new ContentValues();
                    origin.put("orgin", rule.origin);
                    db.update(table, origin, "pkg=? AND (orgin IS NULL OR orgin='')", new String[]{rule.pkg});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveChannelRules(List<ChannelRuleEntity> rules) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ChannelRuleEntity rule : rules) {
                ContentValues cv = new ContentValues();
                cv.put("remote", rule.remote);
                if (db.update("pkg_ch_list", cv, "pkg_chid=?", new String[]{rule.pkgChid}) == 0) {
                    cv.put("pkg_chid", rule.pkgChid);
                    db.insert("pkg_ch_list", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateOriginRule(String key, String origin) {
        ContentValues cv = new ContentValues();
        cv.put("orgin", origin);
        getWritableDatabase().update("pkg_ch_list", cv, "pkg_chid=?", new String[]{key});
    }

    public void deleteRecord(String pkg, String table) {
        getWritableDatabase().delete(table, "pkg=?", new String[]{pkg});
    }

    public void deleteChannelRecord(String key, String table) {
        getWritableDatabase().delete(table, "pkg_chid=?", new String[]{key});
    }

    /**
     * Replaces all stored rule-file lines in one transaction.
     */
    public void saveRules(int type, List<RuleEntry> rules) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("pkg_rule_list", null, null);
            for (RuleEntry rule : rules) {
                ContentValues cv = new ContentValues();
                cv.put("pkg", rule.pkg);
                cv.put("rule", rule.rule);
                db.insertWithOnConflict("pkg_rule_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteRules(int type, String[] pkgs) {
        SQLiteDatabase db = getWritableDatabase();
        for (String pkg : pkgs) {
            db.delete("pkg_rule_list", "pkg=?", new String[]{pkg});
        }
    }
}
