/*
 * Gates reads of an app's assets, raw resources and string meta-data behind rules declared in the
 * app's own manifest meta-data. Each hooked entry point first runs checkPermission. That check
 * loads the meta-data and requires the current process name to match the whitelist-open-res
 * prefixes. It then matches the requested path against the ';'-separated list under
 * open-assets-paths or open-raw-paths. Matching works on whole path segments through isChildPath,
 * so a listed directory grants everything below it. Every hooked method is static synchronized on
 * the class, so checks and reads run one at a time. Denials and failures give empty arrays, null
 * streams or empty bundles instead of exceptions.
 */
package com.transsion.kolun.secure.res.access;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class SecureResRead {
    private static final String TAG = "SecureResRead";

    private static final String RESOURCE_RAW = "raw";
    private static final String RESOURCE_ASSERTS = "asserts";

    /**
     * Meta-data key for allowed asset paths. An exact "/" allows every asset; otherwise it holds
     * one path or several separated by ';'. An absent or empty value denies all assets.
     */
    private static final String PERMISSION_ASSETS_PREFIX = "open-assets-paths";
    private static final String PERMISSION_RAW_PREFIX = "open-raw-paths";

    /**
     * Meta-data key holding ';'-separated process-name prefixes allowed to use these reads. An
     * absent or empty value means no process restriction.
     */
    private static final String PERMISSION_WHITE_LIST = "whitelist-open-res";

    /**
     * Returns false when meta-data is missing, the whitelist fails, resourcesType is unknown or
     * the package lookup fails. The assets key is read first. For a raw request none of the asset
     * branches match, so control reaches the else branch, where the raw key is read.
     */
    private static synchronized boolean checkPermission(Context context, String resourcesType, String resPath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo == null || appInfo.metaData == null) {
                return false;
            }

            if (!isInWhiteList(appInfo, getCurProcessName(context))) {
                Log.w(TAG, "PERMISSION DENIED, NOT IN WHITE LIST"+ resPath);
                return false;
            }

            String accept = appInfo.metaData.getString(PERMISSION_ASSETS_PREFIX, "");
            // Only an exact "/" grants every path. A "/" inside a longer list does not, because
            // isChildPath trims it to an empty base and rejects it.
            if (TextUtils.equals(accept, "/") && TextUtils.equals(resourcesType, RESOURCE_ASSERTS)) {
                return true;

            } else if (TextUtils.isEmpty(accept) && TextUtils.equals(resourcesType, RESOURCE_ASSERTS)) {
                return false;

            } else if (!TextUtils.isEmpty(accept) && TextUtils.equals(resourcesType, RESOURCE_ASSERTS)) {
                return checkResReadPermission(accept, resPath);

            } else {
                accept = appInfo.metaData.getString(PERMISSION_RAW_PREFIX, "");
                if (TextUtils.equals(accept, "/") && TextUtils.equals(resourcesType, RESOURCE_RAW)) {
                    return true;

                } else if (TextUtils.isEmpty(accept) && TextUtils.equals(resourcesType, RESOURCE_RAW)) {
                    return false;

                } else if (!TextUtils.isEmpty(accept) && TextUtils.equals(resourcesType, RESOURCE_RAW)) {
                    return checkResReadPermission(accept, resPath);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkPermission EXCEPTION " + e);
        }
        return false;
    }

    private static boolean checkResReadPermission(String accept, String resPath) {
        // Example: accept "img;data/cfg" with resPath "data/cfg/x" splits into two entries; the
        // second is a parent, so the result is true. An empty entry produced by ";;" never
        // matches.
        if (accept.contains(";")) {
            String[] pathList = accept.split(";");
            boolean find = false;
            for (String path : pathList) {
                if (isChildPath(path, resPath)) {
                    find = true;
                    break;
                }
            }

            return find;
        } else {
            return isChildPath(accept, resPath);
        }
    }

    private static synchronized boolean checkAssetsPermission(Context context, String resPath) {
        Log.w(TAG, "checkAssetsPermission resPath " + resPath);
        return checkPermission(context, RESOURCE_ASSERTS, resPath);
    }

    private static synchronized boolean checkRawPermission(Context context, String resPath) {
        Log.w(TAG, "checkRawPermission resPath " + resPath);
        return checkPermission(context, RESOURCE_RAW, resPath);
    }

    /**
     * True when child equals parent or lies below it, comparing whole segments after trimming '/'
     * at both ends. Example: parent "/img/" and child "img/icons" become "img" and "img/icons",
     * giving true. Child "imgx" fails because a match needs "img/". Any "." or ".." segment in the
     * child gives false, so "img/../cfg" is refused even though it starts with "img/".
     */
    private static boolean isChildPath(String parent, String child) {
        if (TextUtils.isEmpty(parent) || TextUtils.isEmpty(child)) {
            return false;
        }

        String base = trimSeparators(parent);
        String target = trimSeparators(child);
        if (base.isEmpty() || target.isEmpty()) {
            return false;
        }
        for (String segment : target.split("/")) {
            if ("..".equals(segment) || ".".equals(segment)) {
                return false;
            }
        }
        return target.equals(base) || target.startsWith(base + "/");
    }

    /**
     * Removes every leading and trailing '/' but keeps inner ones. "///" becomes "" because start
     * catches up with end.
     */
    private static String trimSeparators(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /**
     * Returns the name of the running process whose pid is this one. Returns "" when the activity
     * service or the process list is unavailable, and the package name when no entry has this pid.
     */
    private static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
        if (runningApps == null || runningApps.size() == 0) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps){
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return context.getPackageName();
    }

    /**
     * Prefix match on the process name. With whitelist "app;app:sync", both "app" and "app:sync"
     * pass, and so does any other name starting with "app", because startsWith is used.
     */
    private static boolean isInWhiteList(ApplicationInfo appInfo, String curProcessName) {
        String whiteList = appInfo.metaData.getString(PERMISSION_WHITE_LIST, "");
        if (TextUtils.isEmpty(whiteList)) {
            //如果没有配置，不限制访问路径
            return true;
        } else if (!whiteList.contains(";")) {
            //包含前缀即可
            return curProcessName.startsWith(whiteList);
        } else {
            String[] whiteListArray = whiteList.split(";");
            for (String prefix : whiteListArray) {
                if (curProcessName.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    @HookResMethod(name = "listAssetsDir")
    static synchronized String[] listAssetsDir(Context context, String path) {
        try {
            if (!checkAssetsPermission(context, path)) {
                Log.w(TAG, "READ ASSERTS PERMISSION DENIED " + path);
                return new String[0];
            }
            String[] list = context.getAssets().list(path);
            if (list == null) {
                return new String[0];
            }
            return list;
        } catch (IOException e) {
            Log.e(TAG, "listAssetsDir EXCEPTION " + e);
        }
        return new String[0];
    }

    @HookResMethod(name = "readAssetsFile")
    static synchronized InputStream readAssetsFile(Context context ,String assetsFile)  {
        if (assetsFile.contains(File.separator)) {
            // directory part of the asset path, without the trailing separator
            String lastPrefix = assetsFile.substring(0, assetsFile.lastIndexOf(File.separator));
            if (!checkAssetsPermission(context, lastPrefix)) {
                Log.w(TAG, "READ ASSERTS PERMISSION DENIED " + lastPrefix);
                return null;
            }
        } else {
            if (!checkAssetsPermission(context, ""))
            {
                Log.w(TAG, "READ ASSERTS PERMISSION DENIED / ");
                return null;
            }
        }

        try {
            return context.getAssets().open(assetsFile);
        } catch (IOException e) {
            Log.e(TAG, "readAssetsFile EXCEPTION " + e);
        }
        return null;
    }

    @HookResMethod(name = "readRawFile")
    static synchronized InputStream readRawFile(Context context ,String rawFile) {
        if (!checkRawPermission(context, rawFile)) {
            Log.w(TAG, "READ RAW PERMISSION DENIED " + rawFile);
            return null;
        }

        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 for an unknown name, and openRawResource(0) throws
            // Resources.NotFoundException. The broad catch below turns that into a null return.
            int id = res.getIdentifier(rawFile, RESOURCE_RAW, context.getPackageName());
            return res.openRawResource(id);
        } catch (Exception e) {
            Log.e(TAG, "readRawFile EXCEPTION " + e);
        }
        return null;
    }

    @HookResMethod(name = "getMetaDataInfo")
    static synchronized Bundle getMetaDataInfo(Context context, String[] keys) {
        Bundle bundle = new Bundle();
        ApplicationInfo appInfo = null;

        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appInfo == null || appInfo.metaData == null) {
            return bundle;
        }

        if (!isInWhiteList(appInfo, getCurProcessName(context))) {
            Log.w(TAG, "PERMISSION DENIED, READ METADATA"+ keys);
            return bundle;
        }

        for (String key : keys) {
            String value = appInfo.metaData.getString(key, null);
            if (value != null) {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

}
