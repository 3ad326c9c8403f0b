/*
 * Stores per-package country and language records in one SQLite table and reads them back as
 * AamData value objects. A single shared helper, obtained through getInstance, owns the database,
 * and the framework calls onCreate, onUpgrade or onDowngrade to build or rebuild the table. The
 * two insert methods write country rows and language rows into the same table, each filling only
 * its own columns and leaving the other kind's columns null. The update and lookup methods match
 * rows by package name plus country or language, so a row must be inserted before any update can
 * change it.
 */
package com.obdaza.external.aam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AamDbHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "AAMDBHelper";
    /**
     * The shared helper, created lazily inside getInstance and kept for the life of the process.
     */
    private static AamDbHelper instance;

    private static final String DATABASE_NAME = "aam.db";
    private static final int SCHEMA_VERSION = 1;
    private static final String TABLE_AAM = "aam_data";
    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "language";
    private static final String PKG_NAME = "pkg_name";
    private static final String INSTALL_CY = "install_cy";
    private static final String ENABLE_CY = "enable_cy";
    private static final String ACTIVE_CY = "active_cy";
    private static final String INSTALL_LNG = "install_lng";
    private static final String ENABLE_LNG = "enable_lng";
    private static final String ACTIVE_LNG = "active_lng";


    /**
     * Private so that every caller goes through getInstance and all of them share one open
     * database.
     */
    private AamDbHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Synchronized so two threads that both see a null instance cannot build two helpers. The
     * application context is kept so the singleton does not hold on to a shorter-lived context,
     * and the context passed on later calls is ignored.
     */
    public static synchronized AamDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AamDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate: ");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade: ");
        // Only versions below 1 trigger a rebuild, so an upgrade from version 1 or above keeps the
        // existing table and its rows untouched.
        if (oldVersion < 1) {
            Log.w(LOG_TAG, "Detected schema version '" + oldVersion + "'. Index needs to be rebuilt for schema version '" + newVersion + "'.");
            dropTables(db);
            createTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade discards every stored row, because the table is dropped and recreated
        // empty.
        Log.w(LOG_TAG, "Detected schema version '" + oldVersion + "'. Index needs to be rebuilt for schema version '" + newVersion + "'.");
        dropTables(db);
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        Log.d(LOG_TAG, "setupTables");
        // Package, country and language carry no uniqueness constraint, so inserting the same data
        // twice leaves duplicate rows that later queries all match.
        String aam = "CREATE TABLE " + TABLE_AAM + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PKG_NAME + " TEXT,"
                + COUNTRY + " TEXT,"
                + LANGUAGE + " TEXT,"
                + INSTALL_CY + " INTEGER,"
                + ENABLE_CY + " INTEGER,"
                + ACTIVE_CY + " INTEGER,"
                + INSTALL_LNG + " INTEGER,"
                + ENABLE_LNG + " INTEGER,"
                + ACTIVE_LNG + " INTEGER" + ")";
        db.execSQL(aam);
    }

    /**
     * IF EXISTS lets this run safely on a database where the table was never created.
     */
    void dropTables(SQLiteDatabase db) {
        Log.d(LOG_TAG, "dropTables: ");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AAM);
    }

    /**
     * Only rewrites language counters on rows already present; an item whose language has no row
     * for this package changes nothing and inserts nothing. All items share one transaction, so an
     * exception part way through rolls back every update, but it is only printed and the caller is
     * not told.
     */
    public void updateLanguageData(String pkgName, List<AamData.LanguageData> dataList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (AamData.LanguageData lngData : dataList) {
                ContentValues values = new ContentValues();
                values.put(INSTALL_LNG, lngData.install);
                values.put(ENABLE_LNG, lngData.enable);
                values.put(ACTIVE_LNG, lngData.active);
                db.update(TABLE_AAM, values, PKG_NAME + "=?" + " AND " + LANGUAGE + "=?", new String[]{pkgName, lngData.lang});
            }
            // Reached only after every item has been processed; endTransaction in the finally
            // block then commits, or rolls back if this line was skipped.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one row per item holding only country data, with the language columns left null. A
     * failing insert returns -1 instead of throwing, so it does not roll back the other items; an
     * exception thrown elsewhere rolls back the whole batch.
     */
    public void insertCountryData(String pkgName, List<AamData.CountryData> dataList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (AamData.CountryData cyData : dataList) {
                ContentValues values = new ContentValues();
                values.put(PKG_NAME, pkgName);
                values.put(COUNTRY, cyData.country);
                values.put(INSTALL_CY, cyData.install);
                values.put(ENABLE_CY, cyData.enable);
                values.put(ACTIVE_CY, cyData.active);
                // PKG_NAME is the null-column hack, which only matters when the values are empty,
                // and they never are here.
                db.insert(TABLE_AAM, PKG_NAME, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Mirror of insertCountryData for language rows, leaving the country columns of each new row
     * null.
     */
    public void insertLanguageData(String pkgName, List<AamData.LanguageData> dataList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (AamData.LanguageData lngData : dataList) {
                ContentValues values = new ContentValues();
                values.put(PKG_NAME, pkgName);
                values.put(LANGUAGE, lngData.lang);
                values.put(INSTALL_LNG, lngData.install);
                values.put(ENABLE_LNG, lngData.enable);
                values.put(ACTIVE_LNG, lngData.active);
                db.insert(TABLE_AAM, PKG_NAME, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collects every package's language row for the given language, in table order because no
     * ORDER BY is given. Country rows never match, since their language column is null and "=?"
     * does not match null. An empty list is returned when nothing matches or the query fails.
     */
    public List<AamData.PackageLngData> getAllDataByLanguage(String lang) {
        List<AamData.PackageLngData> dataList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{PKG_NAME, INSTALL_LNG, ENABLE_LNG, ACTIVE_LNG}, LANGUAGE + "=?", new String[]{lang}, null, null, null);
            // The null check guards the loop; a query that matches no rows returns an empty
            // cursor, and the loop simply does not run.
            while (cursor != null && cursor.moveToNext()) {
                AamData.PackageLngData pkgLngData = new AamData.PackageLngData();
                pkgLngData.packageName = cursor.getString(0);
                pkgLngData.installLng = cursor.getInt(1);
                pkgLngData.enableLng = cursor.getInt(2);
                pkgLngData.activeLng = cursor.getInt(3);
                dataList.add(pkgLngData);
            }
            Log.d(LOG_TAG, "getAllDataByLanguage, dataList: " + dataList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Returns null when no row matches or the query fails. With duplicate rows each pass replaces
     * the object, so the last row read wins. packageName is filled from the argument because it is
     * not among the selected columns.
     */
    public AamData.PackageCyData getAppDataByCountry(String pkgName, String country) {
        AamData.PackageCyData pkgCyData = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{INSTALL_CY, ENABLE_CY, ACTIVE_CY}, PKG_NAME + "=?" + " AND " + COUNTRY + "=?", new String[]{pkgName, country}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                pkgCyData = new AamData.PackageCyData();
                pkgCyData.packageName = pkgName;
                pkgCyData.installCy = cursor.getInt(0);
                pkgCyData.enableCy = cursor.getInt(1);
                pkgCyData.activeCy = cursor.getInt(2);
            }
            Log.d(LOG_TAG, "getAppDataByCountry, pkgCyData: " + pkgCyData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pkgCyData;
    }

    /**
     * Same pattern as getAppDataByCountry over the language columns: null when nothing matches,
     * otherwise the last matching row.
     */
    public AamData.PackageLngData getAppDataByLanguage(String pkgName, String lang) {
        AamData.PackageLngData pkgLngData = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{INSTALL_LNG, ENABLE_LNG, ACTIVE_LNG}, PKG_NAME + "=?" + " AND " + LANGUAGE + "=?", new String[]{pkgName, lang}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                pkgLngData = new AamData.PackageLngData();
                pkgLngData.packageName = pkgName;
                pkgLngData.installLng = cursor.getInt(0);
                pkgLngData.enableLng = cursor.getInt(1);
                pkgLngData.activeLng = cursor.getInt(2);
            }
            Log.d(LOG_TAG, "getAppDataByLanguage, pkgLngData: " + pkgLngData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pkgLngData;
    }

    /**
     * Returns the country column of every row for the package, language rows included, and their
     * country is null. For example, a package with two country rows and one language row yields
     * three entries, one of them null.
     */
    public List<String> getCountryData(String pkgName) {
        Cursor cursor = null;
        List<String> dataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{COUNTRY}, PKG_NAME + "=?", new String[]{pkgName}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                dataList.add(cursor.getString(0));
            }
            Log.d(LOG_TAG, "getCountryData, dataList: " + dataList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Mirror of getCountryData: country rows of the package contribute null entries to the list.
     */
    public List<String> getLanguageData(String pkgName) {
        Cursor cursor = null;
        List<String> dataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{LANGUAGE}, PKG_NAME + "=?", new String[]{pkgName}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                dataList.add(cursor.getString(0));
            }
            Log.d(LOG_TAG, "getLanguageData, dataList: " + dataList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Returns -1 when no row matches or the query fails; otherwise the active value of the last
     * matching row read.
     */
    public int getCountryActiveData(String pkgName, String country) {
        int active = -1;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{ACTIVE_CY}, PKG_NAME + "=?" + " AND " + COUNTRY + "=?", new String[]{pkgName, country}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                active = cursor.getInt(0);
            }
            Log.d(LOG_TAG, "getCountryActiveData, active: " + active);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return active;
    }

    /**
     * Same rules as getCountryActiveData, read from the language columns.
     */
    public int getLanguageActiveData(String pkgName, String lang) {
        int active = -1;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_AAM, new String[]{ACTIVE_LNG}, PKG_NAME + "=?" + " AND " + LANGUAGE + "=?", new String[]{pkgName, lang}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                active = cursor.getInt(0);
            }
            Log.d(LOG_TAG, "getLanguageActiveData, active: " + active);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return active;
    }

    /**
     * Mirror of updateLanguageData keyed by country: only existing country rows change, and one
     * exception rolls back the whole batch.
     */
    public void updateCountryData(String pkgName, List<AamData.CountryData> dataList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (AamData.CountryData cyData : dataList) {
                ContentValues values = new ContentValues();
                values.put(INSTALL_CY, cyData.install);
                values.put(ENABLE_CY, cyData.enable);
                values.put(ACTIVE_CY, cyData.active);
                db.update(TABLE_AAM, values, PKG_NAME + "=?" + " AND " + COUNTRY + "=?", new String[]{pkgName, cyData.country});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A single update without an explicit transaction. It returns how many rows changed: 0 when no
     * row matches or the update throws, and 2 if the same package and language were inserted
     * twice, since every matching row is updated.
     */
    public int updateLanguageActive(String pkgName, String lang, int active) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(ACTIVE_LNG, active);
            count = db.update(TABLE_AAM, values, PKG_NAME + "=?" + " AND " + LANGUAGE + "=?", new String[]{pkgName, lang});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
