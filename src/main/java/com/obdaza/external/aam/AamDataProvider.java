/*
 * Answers per-package activation queries and records activation changes, using the AamDbHelper
 * singleton fetched in onCreate. A get/<package> query returns a one-row cursor with a single
 * active column, set to 1 only when the package is enabled and both its country entry and its
 * language entry are active. A set/<package> update is accepted only from the package named in the
 * URI. It writes the active value for the current locale's language and reports the change through
 * the Athena tracker. Insert and delete only log, and any other URI returns null or 0.
 */
package com.obdaza.external.aam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import app.athena.AthenaDelegator;

import app.device.info.DeviceInfo;
import app.device.info.PackageUtils;

import jobs.BuildInfo;

public class AamDataProvider extends ContentProvider {
    private static final String AAM_PROVIDER_AUTHORITY =  "com.obdaza.AamDataProvider";
    private static final String AAM_PROVIDER_GET_PATH =  "get";
    private static final String AAM_PROVIDER_SET_PATH =  "set";
    /**
     * Code 101 matches get/ followed by one path segment and 102 matches set/ followed by one; the
     * segment is the package name.
     */
    static UriMatcher uriMatcher;
    private AamDbHelper store;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AAM_PROVIDER_AUTHORITY, AAM_PROVIDER_GET_PATH + "/*", 101);
        uriMatcher.addURI(AAM_PROVIDER_AUTHORITY, AAM_PROVIDER_SET_PATH + "/*", 102);
    }

    @Override
    public boolean onCreate() {
        store = AamDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("AamDataProvider", "query, uri: " + uri  + ", selection: " + selection);
        MatrixCursor cursor = null;
        // Only code 101 is handled here, so a set URI or an unknown URI gets a null cursor.
        switch(uriMatcher.match(uri)) {
            case 101: {
                String pkg = uri.getLastPathSegment();
                int res = 0;
                if(PackageUtils.isAppEnabled(pkg, getContext().getApplicationContext())) {
                    String country = SystemProperties.get("persist.sys.oobe_country");
                    String language = DeviceInfo.getLocale(getContext());

                    // Fall back to the "default" entry when no specific one exists
                    int countryActive = store.getCountryActiveData(pkg, country);
                    // A result of -1 is taken to mean there is no entry for this country, so the
                    // "default" entry is read instead; language lookups follow the same rule.
                    if(countryActive == -1) {
                        countryActive = store.getCountryActiveData(pkg, "default");
                    }

                    int langActive = store.getLanguageActiveData(pkg, language);
                    if(langActive == -1) {
                        langActive = store.getLanguageActiveData(pkg, "default");
                    }

                    // Both values must be exactly 1. For example, country 1 with language falling
                    // back to a default of 0 gives 0, and a disabled package gives 0 without the
                    // store being read.
                    res = countryActive == 1 && langActive == 1 ? 1 : 0;
                }
                String[] names = {"active"};
                cursor = new MatrixCursor(names);
                // The single row is added whether or not the package is enabled, so callers always
                // get a value to read.
                cursor.addRow(new Integer[]{res});
                break;
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.d("AamDataProvider", "insert, uri: " + uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("AamDataProvider", "delete, uri: " + uri + ", selection: " + selection);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Log.d("AamDataProvider", "update, uri: " + uri + ", contentValues: " + contentValues);
        switch(uriMatcher.match(uri)) {
            case 102: {
                String pkg = uri.getLastPathSegment();
                // A caller can change only its own package's value; a request for any other
                // package changes nothing and returns 0.
                if(!pkg.equals(getCallingPackage())) {
                    return 0;
                }
                if(contentValues == null) {
                    return 0;
                }
                String language = DeviceInfo.getLocale(getContext());
                // getAsInteger returns null when "active" is absent or cannot be converted, and
                // that case also returns 0 without writing.
                Integer activeValue = contentValues.getAsInteger("active");
                if(activeValue == null) {
                    return 0;
                }
                int active = activeValue;
                // Only the language entry for the current locale is updated; the country entry,
                // which query also checks, is left as it is.
                int res = store.updateLanguageActive(pkg, language, active);
                // The change is tracked with enable, install and internal fixed at 1 and an empty
                // parameter, even when the store reports 0 rows changed.
                recordState(pkg, 1, 1, active, 1, "");
                return res;
            }
        }
        return 0;
    }

    private void recordState(String packageName, int enable, int install, int active, int internal, String para) {
        // Forwards to the Athena tracker, tagged with the build's version prefix.
        AthenaDelegator.getInstance(getContext().getApplicationContext()).trackAamExecute(
                BuildInfo.VersionTags.versionPrefix, packageName, enable, install, active, internal, para);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
