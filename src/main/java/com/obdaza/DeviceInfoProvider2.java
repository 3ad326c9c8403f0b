package com.obdaza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.store.FileStore;

import com.google.gson.Gson;
import com.obdaza.cloudControl.gardevan.GardeVanBean;

import app.athena.AthenaDelegator;

import jobs.Obdaza;

import app.device.info.KeyUtil;
import app.device.info.DeviceInfo;

import gardevan.GardeVanUpdateJob;

public class DeviceInfoProvider2 extends ContentProvider {
    public DeviceInfoProvider2() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        String callingPackage = this.getCallingPackage();
        if (Obdaza.debug) {
            Log.d("TPMS", "DeviceInfo callingPackage = " + callingPackage);
        }
        Context context = getContext();
        if (context == null || callingPackage == null
                || selectionArgs == null || selectionArgs.length == 0) {
            Log.d("TPMS", "query selectionArgs == null");
            return null;
        }
        FileStore fileStore = new FileStore(context, "TPMS_ID");
        GardeVanBean gardeVanBean = null;
        String gardeVanJson = fileStore.read();
        if (!TextUtils.isEmpty(gardeVanJson)) {
            gardeVanBean = new Gson().fromJson(gardeVanJson, GardeVanBean.class);
        } else {
            GardeVanUpdateJob gardeVanUpdateJob = new GardeVanUpdateJob(null, context);
            if (!gardeVanUpdateJob.isScheduled()) {
                gardeVanUpdateJob.schedule();
            } else if (DeviceInfo.isNetworkAvailable(context)) {
                gardeVanUpdateJob.run2();
            }
        }

        if (gardeVanBean == null || gardeVanBean.beIds == null) {
            Log.d("TPMS", "tpms id not init");
            return null;
        }
        String deviceId = null;
        String uniqueId = null;
        String appId = selectionArgs[0];
        String appSign = KeyUtil.getSignature(context, callingPackage, "MD5");
        for (GardeVanBean.TpmsBean tpmsBean : gardeVanBean.beIds) {
            if (TextUtils.equals(appId, tpmsBean.appId)) {
                if (tpmsBean.appItems != null) {
                    for (GardeVanBean.AppItem appItem : tpmsBean.appItems) {
                        if (TextUtils.equals(callingPackage, appItem.pkgName)
                                && TextUtils.equals(appSign, appItem.secretKey)) {
                            deviceId = tpmsBean.beId;
                            uniqueId = tpmsBean.deviceUniqueId;
                            break;
                        }
                    }
                }
            }
        }

        if (Obdaza.debug) {
            Log.d("TPMS", "appId = " + appId
                    + ", appSign = " + appSign + ", beId = " + deviceId);
        }

        if (deviceId == null) {
            return null;
        }
        if (uniqueId == null) {
            uniqueId = "";
        }
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"gardevan", "uniqueId"});
        matrixCursor.addRow(new Object[] {deviceId, uniqueId});
        AthenaDelegator.getInstance(context).trackDeviceIdAlloc(appId, deviceId);
        return matrixCursor;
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
}
