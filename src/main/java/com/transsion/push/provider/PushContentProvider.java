/*
 * An Android content provider that serves two paths under one authority, "active" and "config". A
 * config query reads the package name from the first projection element and returns a one-row
 * cursor built from stored preferences. An update on the active path and every delete are
 * forwarded to the ActiveAppDao singleton. Query, update and delete first check
 * SystemChannelHelper.isSelfDestroy and refuse while it is true. The DAO is initialized in
 * onCreate, before any other call reaches it.
 */
package com.transsion.push.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import push.db.ActiveAppDao;

import com.transsion.push.config.PushRepository;
import com.transsion.push.utils.PushLogUtils;

import app.push.SystemChannelHelper;

import java.util.HashSet;

public class PushContentProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher.match; any other path gives NO_MATCH (-1), which query
     * and update treat as their default case.
     */
    private static final int ACTIVE_APP_LIST = 1;
    private static final int CONFIG = 2;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.transsion.tpush.tpms.PushContentProvider", "active", ACTIVE_APP_LIST);
        uriMatcher.addURI("com.transsion.tpush.tpms.PushContentProvider", "config", CONFIG);
    }

    /**
     * Returns null for a null or empty package name. Otherwise it returns one row with the columns
     * destroy and syncInfoInterval. For example, if destroy_app_ids holds "a.b" and no
     * sync_interval is stored, pName "a.b" yields the row (2, 86400).
     */
    private Cursor buildDestroyInfo(String pName) {
        if (TextUtils.isEmpty(pName)) {
            return null;
        }

        MatrixCursor info = new MatrixCursor(new String[]{"destroy", "syncInfoInterval"}, 1);

        // 2 when the app is marked as destroyed, otherwise 1
        Object[] tmp = new Object[2];
        tmp[0] = PushRepository.getInstance().getSpValue("destroy_app_ids", new HashSet<String>())
                .contains(pName) ? 2 : 1;

        // Falls back to 86400 when no sync_interval value has been stored.
        tmp[1] = PushRepository.getInstance().getSpValue("sync_interval", 86400);
        PushLogUtils.LOG.g("destroy info destroy:" + tmp[0] + ", interval:" + tmp[1]);

        info.addRow(tmp);

        return info;
    }

    @Override
    public int delete(Uri uri, String str, String[] strArr) {
        // Returns -1 rather than a row count while self-destroy is active, so callers can tell the
        // refusal apart from zero deleted rows.
        if (SystemChannelHelper.isSelfDestroy()) {
            PushLogUtils.LOG.g("PushContentProvider delete, system channel self-destroy");
            return -1;
        }
        return ActiveAppDao.getInstance().deleteApps(str, strArr);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        PushLogUtils.LOG.g("PushContentProvider insert ---------->" + "values:" + contentValues);
        return null;
    }

    @Override
    public boolean onCreate() {
        // The DAO singleton gets its context here; delete and update rely on this having run
        // first.
        ActiveAppDao.getInstance().init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        // Any exception from the self-destroy check or from building the cursor is logged, and the
        // query returns null.
        try {
            if (SystemChannelHelper.isSelfDestroy()) {
                PushLogUtils.LOG.g("PushContentProvider query, system channel self-destroy");
                return null;
            }

            switch (uriMatcher.match(uri)) {
                case ACTIVE_APP_LIST:
                    PushLogUtils.LOG.g("PushContentProvider query ----------> active");
                    return null;

                case CONFIG:
                    PushLogUtils.LOG.g("PushContentProvider query ----------> config");
                    // The package name is carried in the first projection element instead of the
                    // selection, so a null or empty projection yields null.
                    if (strArr != null) {
                        if (strArr.length > 0) {
                            return buildDestroyInfo(strArr[0]);
                        }
                    }
                    return null;

                default:
                    return null;
            }
        } catch (Exception e) {
            PushLogUtils.LOG.i("query error, e:" + e.getMessage());
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        PushLogUtils.LOG.g("PushContentProvider update ---------->");
        if (SystemChannelHelper.isSelfDestroy()) {
            PushLogUtils.LOG.g("PushContentProvider update, system channel self-destroy");
            return -1;
        }

        // Only the active path reaches the DAO; config and unmatched URIs end at -1.
        switch (uriMatcher.match(uri)) {
            case ACTIVE_APP_LIST: {
                PushLogUtils.LOG.g("PushContentProvider update ----------> active");
                return ActiveAppDao.getInstance().update(contentValues);
            }
            case CONFIG: {
                PushLogUtils.LOG.g("PushContentProvider update ----------> config");
                break;
            }
        }
        return -1;
    }
}
