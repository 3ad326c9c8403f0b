package com.obdaza;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import app.athena.DeviceInfo;

/**
 * 该类为内容提供者，为内容使用者提供数据
 */
public class DeviceInfoProvider extends ContentProvider {
    public DeviceInfoProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        if ("/networkStats".equals(uri.getPath())) {
            long networkStats = 0;
            try {
                if (selectionArgs != null) {
                    if (selectionArgs.length == 3) {
                        networkStats = queryTrafficStats(context, selectionArgs[0],
                                Long.parseLong(selectionArgs[1]), Long.parseLong(selectionArgs[2]),
                                ConnectivityManager.TYPE_MOBILE);
                    } else if (selectionArgs.length == 4) {
                        networkStats = queryTrafficStats(context, selectionArgs[0],
                                Long.parseLong(selectionArgs[1]), Long.parseLong(selectionArgs[2]),
                                Integer.parseInt(selectionArgs[3]));
                    }
                }
                MatrixCursor matrixCursor = new MatrixCursor(new String[] {"networkStats"});
                matrixCursor.addRow(new Object[] {networkStats});
                return matrixCursor;
            } catch (Exception e) {
                return null;
            }
        } else if ("/povaApps".equals(uri.getPath())) {
            String povaApps = context.getSharedPreferences("shared_preference_of_obdaza",
                    Context.MODE_PRIVATE)
                    .getString("povaAppMap", "");
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {"povaApps"});
            matrixCursor.addRow(new Object[] {povaApps});
            return matrixCursor;
        } else {
            String clientId =
                    context.getSharedPreferences("shared_preference_of_obdaza",
                            Context.MODE_PRIVATE)
                            .getString("KEY_OF_CLIENT_ID", "");
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {"cpuid", "clientid"});
            matrixCursor.addRow(new Object[] {DeviceInfo.hashValue(DeviceInfo.getCpuId(context)),
                    clientId});
            return matrixCursor;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    private long queryTrafficStats(Context context, String clientId, long startMillis,
                                   long endMillis, int type) {
        int uid = -1;
        try {
            uid = context.getPackageManager().getApplicationInfo(clientId,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES).uid;
        } catch (Exception e) {
            Log.d("Obdaza", "queryTrafficStats e = " + e.getMessage());
        }
        if (uid < 0) {
            return 0;
        }
        NetworkStatsManager networkStatsManager =
                (NetworkStatsManager)context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (networkStatsManager == null) {
            return 0;
        }
        long wifiTraffic = 0;
        NetworkStats.Bucket nS = new NetworkStats.Bucket();
        try (NetworkStats networkStatsByApp = networkStatsManager.queryDetailsForUid(
                type, null, startMillis, endMillis, uid)) {
            do {
                networkStatsByApp.getNextBucket(nS);
                wifiTraffic += nS.getRxBytes();
                wifiTraffic += nS.getTxBytes();
            } while (networkStatsByApp.hasNextBucket());
        } catch (Exception e) {
            Log.d("Obdaza", "queryDetailsForUid e = " + e.getMessage());
        }
        return wifiTraffic;
    }
}
