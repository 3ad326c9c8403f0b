/*
 * Keeps a local store of per-package notification rules in step with a remotely configured file.
 * When the remote config value "os_noti_center_url" changes, the body at that URL is downloaded on
 * a background task into a file in the cache directory. On success, rebuildRulesDb parses the file
 * in a further background task, keeps only lines for packages that have a launcher activity and
 * saves them through NotiDbHelper. The context field is set only in onServiceCreate, so the
 * download, parse, match and store methods depend on that call having run on the same object. A
 * receiver for packages being added, fully removed or replaced is also registered at creation.
 */
package app.privovan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.center.NotiCenterReceiver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jobs.Obdaza;
import jobs.InitializableService;
import notidb.NotiDbHelper;
import rulemodel.RuleEntry;

public class NotiCenterManager extends InitializableService {

    private Context context;
    /**
     * getInstance creates this lazily without calling onServiceCreate, so an object obtained that
     * way has a null context until that method is called on it.
     */
    private static NotiCenterManager instance;


    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        Log.d("os_noti_center_NotiCenterManager", "NotiCenterManager onServiceCreate: ======= start");
        this.context = context;
        // The listener receives the config key and the new URL, and each change starts a fresh
        // download.
        RemoteConfigGetter.registerListener("os_noti_center_url", this::onConfigUrlChanged);
        registerPackageReceiver();
    }

    public static NotiCenterManager getInstance() {
        if (instance == null) {
            instance = new NotiCenterManager();
        }
        return instance;
    }

    @Override
    public void onServiceDestory() {
    }

    private void onConfigUrlChanged(String key, String newUrl) {
        loadConfigFromUrl(newUrl);
    }

    /**
     * Null or empty URLs are ignored. Otherwise the work runs off the caller's thread, and the
     * rebuild and tracking event happen only after the download returns true.
     */
    public void loadConfigFromUrl(final String url) {
        if (Obdaza.debug) Log.d("os_noti_center_NotiCenterManager", "url = " + url);
        if (TextUtils.isEmpty(url)) return;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = downloadConfigFile(url);
                if (Obdaza.debug)
                    Log.d("os_noti_center_NotiCenterManager", "onContentValueChange: url = " + url + ",,, isDown = " + isSuccess);
                if (isSuccess) {
                    rebuildRulesDb();
                    //上传埋点
                    AthenaDelegator.getInstance(context).trackNotiCenterRuleUpdate(url, isSuccess);
                }
            }
        });
    }

    /**
     * The downloader and the parser share this fixed path, so each download replaces the file that
     * the next parse reads.
     */
    public static String getRuleFilePath(Context context) {
        return context.getCacheDir() + "/os_noti_center_config.txt";
    }

    /**
     * Returns false for a malformed URL or any IOException while connecting, reading or writing.
     * Connect and read timeouts are 3 seconds each. The whole body is read into memory before the
     * file is opened, so a read failure leaves the previous file untouched.
     */
    public boolean downloadConfigFile(String url) {
        long startTimeMillis = System.currentTimeMillis();
        URL url2;

        try {
            url2 = new URL(url);
        } catch (MalformedURLException e) {
            url2 = null;
            e.printStackTrace();
        }

        if (url2 == null) {
            Log.e("os_noti_center_NotiCenterManager", "downConfigFile: url is null !!!");
            return false;
        }

        URLConnection conn;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) url2.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setReadTimeout(3 * 1000);
            inputStream = conn.getInputStream();

            byte[] bs1 = readStreamBytes(inputStream);
            // 写入文件
            String saveFilePath = getRuleFilePath(context);
            File file = new File(saveFilePath);
            fos = new FileOutputStream(file);
            // Bytes go out one at a time to a stream that truncated the existing file when it was
            // opened.
            for (byte b : bs1) {
                fos.write(b);
            }
            if (Obdaza.debug) {
                Log.i("os_noti_center_NotiCenterManager", "downConfigFile: success ^_^ saveFilePath = " + saveFilePath);
                long endTimeMillis = System.currentTimeMillis();
                long usedTimeMillis = endTimeMillis - startTimeMillis;
                Log.e("os_noti_center_NotiCenterManager", "downConfigFile: Coat time1 = " + usedTimeMillis);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("os_noti_center_NotiCenterManager", "downConfigFile: 11111111111");
        } finally {
            // Close errors are only logged and do not change the value already chosen for return.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("os_noti_center_NotiCenterManager", "downConfigFile: 222222222222");
            }
        }
        long endTimeMillis = System.currentTimeMillis();
        long usedTimeMillis = endTimeMillis - startTimeMillis;
        Log.e("os_noti_center_NotiCenterManager", "downConfigFile: Coat time2 = " + usedTimeMillis);
        return false;
    }

    /**
     * 解析已下载的规则文件，匹配本机桌面应用后存入数据库。
     */
    public void rebuildRulesDb() {
        // This is submitted to BackgroundExecutor again, so the caller returns at once. An empty
        // map, whether from a missing file, a read error or no usable lines, leaves the database
        // as it was.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> allRuleMap = parseRuleFile();
                Log.i("os_noti_center_NotiCenterManager", "parseSaveRules: allRuleList isEmpty = " + allRuleMap.isEmpty());
                if (allRuleMap.isEmpty()) {
                    return;
                }
                //匹配本机已安装App
                List<RuleEntry> exitsRuleList = getInstalledRuleList(allRuleMap);
                //  save config in to db
                saveFinalRulesToDb(exitsRuleList);
            }
        });
    }


    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1. The stream itself is
     * left open for the caller to close.
     */
    public byte[] readStreamBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int len = -1;
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();

        return bos.toByteArray();
    }

    /**
     * Maps each package name to its whole line, the key being the text before the first colon, so
     * "p:swh=1;" maps "p" to "p:swh=1;". Lines with no colon or nothing before it are skipped, and
     * a later line for the same package replaces an earlier one. Any exception stops reading but
     * returns what was collected so far.
     */
    private Map<String, String> parseRuleFile() {
        long startTimeMillis = System.currentTimeMillis();
        Map<String, String> allRuleMap = new HashMap<>();
        BufferedReader bis = null;
        try {
            String saveFilePath = getRuleFilePath(context);
            FileInputStream fis = new FileInputStream(saveFilePath);
            bis = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line = "";
            while ((line = bis.readLine()) != null) {
                // 每行以 "包名:" 开头
                int colonIndex = line.indexOf(":");
                if (colonIndex < 0) {
                    continue;
                }
                String pkg = line.substring(0, colonIndex);
                if (!TextUtils.isEmpty(pkg)) {
                    allRuleMap.put(pkg, line);
                }
            }
        } catch (Exception e) {
            Log.e("os_noti_center_NotiCenterManager", "parseRuleFile: e = " + e.toString());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("os_noti_center_NotiCenterManager", "parseRuleFile: 总结行数 = " + allRuleMap.size());
        long endTimeMillis = System.currentTimeMillis();
        long usedTimeMillis = endTimeMillis - startTimeMillis;
        Log.e("os_noti_center_NotiCenterManager", "parseRuleFile: Coat time = " + usedTimeMillis);
        return allRuleMap;
    }


    /**
     * Only packages with an activity answering MAIN with CATEGORY_LAUNCHER are considered, so apps
     * without a launcher entry get no rules even if the file lists them. A package with several
     * launcher activities appears once per activity and so yields one RuleEntry per activity.
     */
    private List<RuleEntry> getInstalledRuleList(Map<String, String> allRuleMap) {
        long startTimeMillis = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        List<String> installPkgList = new ArrayList<>();
        long startTimeMillis2 = System.currentTimeMillis();
        for (ResolveInfo info : resolveInfos) {
            String packageName = info.activityInfo.packageName;
            installPkgList.add(packageName);
        }
        long endTimeMillis2 = System.currentTimeMillis();
        long usedTimeMillis2 = endTimeMillis2 - startTimeMillis2;
        Log.e("os_noti_center_NotiCenterManager", "getInstalledRuleList: get Launcher app list, Coat time = " + usedTimeMillis2);

        List<RuleEntry> matchInstallRuleList = new ArrayList<>();
        long startTimeMillis3 = System.currentTimeMillis();
        // Matching walks the installed list and does one hash lookup per package instead of
        // scanning the rule map.
        for (String pkg : installPkgList) {
            String lineRule = allRuleMap.get(pkg);
            if (lineRule != null) {
                if (lineRule.contains(pkg)) {
                    matchInstallRuleList.add(new RuleEntry(pkg, lineRule));
                    Log.d("os_noti_center_NotiCenterManager", "getInstalledRuleList: pkg = " + pkg + ", lineRule = " + lineRule);
                }
            }
        }
        long endTimeMillis3 = System.currentTimeMillis();
        long usedTimeMillis3 = endTimeMillis3 - startTimeMillis3;
        Log.e("os_noti_center_NotiCenterManager", "getInstalledRuleList: match install pkg , Coat time = " + usedTimeMillis3);
        Log.i("os_noti_center_NotiCenterManager", "getInstalledRuleList: allRuleList = " + allRuleMap.size());
        Log.i("os_noti_center_NotiCenterManager", "getInstalledRuleList: installPkgList = " + installPkgList.size());
        Log.i("os_noti_center_NotiCenterManager", "getInstalledRuleList: matchInstallRuleList = " + matchInstallRuleList.size());

        long endTimeMillis = System.currentTimeMillis();
        long usedTimeMillis = endTimeMillis - startTimeMillis;
        Log.e("os_noti_center_NotiCenterManager", "getInstalledRuleList: total Coat time = " + usedTimeMillis);
        return matchInstallRuleList;
    }


    // Package Observe
    private void registerPackageReceiver() {
        // The "package" data scheme means only intents whose data URI uses that scheme match this
        // filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);

        intentFilter.addDataScheme("package");
        LocalBroadcastManager.getInstance(context).registerReceiver(new NotiCenterReceiver(), intentFilter);
    }


    /**
     * Deletes one package's rules through NotiDbHelper, passing the same first argument, 1, that
     * saveFinalRulesToDb uses when writing.
     */
    public void removeRulesFromDb(String pkg) {
        long startTimeMillis = System.currentTimeMillis();
        NotiDbHelper ruleStore = NotiDbHelper.getInstance(context);
        ruleStore.deleteRules(1, new String[]{pkg});
        long endTimeMillis = System.currentTimeMillis();
        long usedTimeMillis = endTimeMillis - startTimeMillis;
        Log.e("os_noti_center_NotiCenterManager", "delPkgRuleFromDb: Coat time = " + usedTimeMillis);
    }


    /**
     * Save the data into the Db table.
     */
    private void saveFinalRulesToDb(List<RuleEntry> exitsRuleList) {
        // The whole matched list goes to NotiDbHelper in one call, and an empty list is passed on
        // as is.
        long startTimeMillis = System.currentTimeMillis();
        NotiDbHelper ruleStore = NotiDbHelper.getInstance(context);
        ruleStore.saveRules(1, exitsRuleList);
        long endTimeMillis = System.currentTimeMillis();
        long usedTimeMillis = endTimeMillis - startTimeMillis;
        Log.e("os_noti_center_NotiCenterManager", "saveFinalRulesToDb: Coat time = " + usedTimeMillis);
    }
}
