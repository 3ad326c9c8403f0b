/*
 * Drives self-update from a remote config entry: each new JSON value is parsed, checked against
 * the hard-coded version code 60003193, persisted to UpdatePrefs and handed to a background
 * download. The persisted update_status links restarts to progress: onServiceCreate resumes a
 * download left in the downing state, and for the installing state treats a matching down_version
 * as success or retries ApkInstaller a bounded number of times. The url, md5, dns and version
 * fields are shared scratch state, refilled by parseContentValue and again from prefs by
 * startDownload. onServiceCreate must run first, since it supplies the context every other method
 * uses.
 */
package app.tpms.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;

import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import util.ContextHolder;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.seltalio.SeltaLioUpdateHandler;
import jobs.BuildInfo;
import jobs.Obdaza;
import jobs.InitializableService;

public class UpdateManager2 extends InitializableService {

    private static UpdateManager2 instance;
    /**
     * Assigned only in onServiceCreate; stays null until then.
     */
    private Context context;
    /**
     * Ends true only when the newest config matches the persisted url and md5 and the status is
     * downing; it decides whether shouldStartDownload resets prior state.
     */
    private boolean continueLastDownload;
    /**
     * Created on the background thread on the first download and reused afterwards.
     */
    private UpdateManager downloader;
    private String downloadUrl = "";
    private String downloadMd5 = "";
    private String downloadDns = "";
    private long serverVersionCode = 0;

    /**
     * 判断是否需要下载服务端下发的升级包，需要时保存下载信息。
     *
     * @return true 需要下载升级包， false 不需要
     */
    private boolean shouldStartDownload() {
        Log.d("TPMS", "checkContentValue: serverVersionCode = " + serverVersionCode + ", currentVersionCode = 60003193, isContinueLastDowanload = " + continueLastDownload);
        // startsWith("http") also admits https URLs; anything else is rejected together with the
        // empty checks.
        boolean httpUrl = downloadUrl.startsWith("http");
        String networkTpe = DeviceInfo.getNetworkType(context);
        String osVersion = DeviceInfo.readOsVersion();
        // Each rejection is tracked with a reason code: "1" for missing or non-http data, "2" for
        // the same version, "3" for an older one; an accepted request sends an empty code.
        if (TextUtils.isEmpty(downloadUrl)
                || TextUtils.isEmpty(downloadMd5)
                || serverVersionCode == 0 || !httpUrl) {
            AthenaDelegator.getInstance(context).trackTpmsUpdateRequest(BuildInfo.VersionTags.versionPrefix,
                    "1", downloadUrl, downloadMd5, "1",
                    osVersion, networkTpe, "2.13");
            return false;
        }
        // 当前版本号
        int versionCode = 60003193;
        if (serverVersionCode == versionCode) {
            AthenaDelegator.getInstance(context).trackTpmsUpdateRequest(BuildInfo.VersionTags.versionPrefix,
                    "1", downloadUrl, downloadMd5, "2",
                    osVersion, networkTpe, "2.13");
            return false;
        } else if (serverVersionCode < versionCode) {
            AthenaDelegator.getInstance(context).trackTpmsUpdateRequest(BuildInfo.VersionTags.versionPrefix,
                    "1", downloadUrl, downloadMd5, "3",
                    osVersion, networkTpe, "2.13");
            return false;
        } else if (serverVersionCode > versionCode) {  //need update
            // A resumed task skips resetUpdateStatus, leaving the persisted state as it was; a
            // fresh one resets before its values are written.
            if (!continueLastDownload) {
                UpdatePrefs.getInstance(context).resetUpdateStatus();
            }
            UpdatePrefs.getInstance(context).putString("down_url", downloadUrl);
            UpdatePrefs.getInstance(context).putLong("down_version", serverVersionCode);
            UpdatePrefs.getInstance(context).putString("down_md5", downloadMd5);
            UpdatePrefs.getInstance(context).putString("down_dns", downloadDns);
            // refresh status to update_status_downing
            UpdatePrefs.getInstance(context).putString("update_status", "update_status_downing");

            AthenaDelegator.getInstance(context).trackTpmsUpdateRequest(BuildInfo.VersionTags.versionPrefix,
                    "1", downloadUrl, downloadMd5, "", osVersion, networkTpe, "2.13");
            return true;
        }
        return false;
    }

    public static UpdateManager2 getInstance() {
        if (instance == null) {
            instance = new UpdateManager2();
        }
        return instance;
    }

    private void onRemoteConfigChange(String key, String newValue) {
        Log.d("TPMS", "tpms update content change !!!");
        onContentValueChange(newValue);
    }


    /**
     * 解析 content json 数据，根据当前状态启动新的下载任务或断点续传；内容为空时重置升级状态
     */
    private void onContentValueChange(String contentValue) {
        if (Obdaza.debug) {
            Log.d("TPMS", "onContentValueChange: contentValue = " + contentValue);
        }
        // Clearing the config, either empty or the literal string "null", resets the update state
        // unless it is already update_status_none.
        if (TextUtils.isEmpty(contentValue) || "null".equals(contentValue)) {
            String oldStatus = UpdatePrefs.getInstance(context).getString("update_status");
            Log.d("TPMS", "onContentValueChange: pause task!!! = " + oldStatus);
            if (!"update_status_none".equals(oldStatus)) {
                UpdatePrefs.getInstance(context).resetUpdateStatus();
            }
            return;
        }
        parseContentValue(contentValue);
        String updateStatus = UpdatePrefs.getInstance(context).getString("update_status");
        String oldMd5 = UpdatePrefs.getInstance(context).getString("down_md5");
        String oldUrl = UpdatePrefs.getInstance(context).getString("down_url");
        // Resuming needs the new url and md5 to equal the persisted ones and a version above the
        // current one, as with a repeated push of the same package.
        continueLastDownload = !TextUtils.isEmpty(downloadMd5)
                && !TextUtils.isEmpty(downloadUrl)
                && downloadMd5.equals(oldMd5)
                && downloadUrl.equals(oldUrl)
                && serverVersionCode > 60003193L;
        Log.d("TPMS", "onContentValueChange: updateStatus = " + updateStatus + ", isContinueLastDowanload = "
                + continueLastDownload);

        // Both branches start the same download; they differ only in continueLastDownload, which,
        // when false, makes shouldStartDownload reset the old state first.
        if (continueLastDownload && "update_status_downing".equals(updateStatus)) {
            // breakpoint resume downloading
            if (shouldStartDownload()) {
                Log.d("TPMS", "onContentValueChange: breakpoint resume task");
                startDownload(false);
            }
        } else {
            continueLastDownload = false;
            if (shouldStartDownload()) {
                Log.d("TPMS", "onContentValueChange: new task");
                startDownload(false);
            }
        }
    }

    private void parseContentValue(String content) {
        // Fields are cleared first so that a missing key or a parse error leaves them empty, which
        // shouldStartDownload then rejects with reason "1".
        downloadUrl = "";
        serverVersionCode = 0;
        downloadMd5 = "";
        downloadDns = "";
        try {
            JSONObject jsonObj = new JSONObject(content);
            // versionCode, apkUrl and md5 are required; dns is optional and defaults to an empty
            // string.
            if (!jsonObj.has("versionCode") || !jsonObj.has("apkUrl") || !jsonObj.has("md5")) {
                Log.w("TPMS", "update tpms json error");
                return;
            }
            downloadUrl = jsonObj.getString("apkUrl");
            serverVersionCode = jsonObj.getLong("versionCode");
            downloadMd5 = jsonObj.getString("md5");
            downloadDns = jsonObj.optString("dns", "");
        } catch (JSONException e) {
            Log.e("TPMS", "parseContentValue e = " + e.getMessage());
            downloadUrl = "";
            serverVersionCode = 0;
            downloadMd5 = "";
            downloadDns = "";
        }
    }

    private void registerRemoteConfigListener() {
        Log.d("TPMS", "registerDataObserver: will registerContentObserver ^_^");
        // The lambda routes every change of the os_tpms_update_8 key to onRemoteConfigChange,
        // which ignores the key and processes only the value.
        RemoteConfigGetter.registerListener("os_tpms_update_8", (key, value) -> {
            onRemoteConfigChange(key, value);
        });
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        Log.e("TPMS", "UpdateManager onServiceCreate: ======= start, uri = os_tpms_update_8");
        // The context is stored before registering the listener, because the callback reads it
        // through UpdatePrefs.
        this.context = context;
        registerRemoteConfigListener();
        String updateStatus = UpdatePrefs.getInstance(context).getString("update_status");

        Log.d("TPMS", "onServiceCreate: updateStatus = " + updateStatus);
        // A download interrupted by a restart is resumed from the persisted url and md5.
        if ("update_status_downing".equals(updateStatus)) {
            Log.d("TPMS", "onServiceCreate: status is downing");
            startDownload(false);
        }
        if ("update_status_installing".equals(updateStatus)) {
            long downVersion = UpdatePrefs.getInstance(context).getLong("down_version");
            String pkgDownMd5 = UpdatePrefs.getInstance(context).getString("down_md5");
            Log.d("TPMS", "onServiceCreate: ======= updateStatus = " + updateStatus
                    + ", serverVersion = " + downVersion + ", serverMd5 = " + pkgDownMd5);
            // Reaching this state with down_version equal to the running version 60003193 means
            // the installed package is the downloaded one, so success is tracked with "1" and the
            // state reset.
            if (downVersion == 60003193L) {
                Log.d("TPMS", "onServiceCreate: install success  ^_^");
                AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                        "1", pkgDownMd5, "", DeviceInfo.readOsVersion(),
                        "2.13");
                UpdatePrefs.getInstance(context).resetUpdateStatus();
            }
            if (downVersion != 60003193L) {  //安装失败的情况下
                int installCount = UpdatePrefs.getInstance(context).getInt("intall_count");
                // ApkInstaller bumps intall_count on each attempt, so retries happen at counts 0
                // to 3; once the count reaches 4 the state is reset and no retry follows.
                if (installCount < 4) {
                    //auto reinstall
                    Log.d("TPMS", "onServiceCreate: install fail. reinstall, has installed installCount = " + installCount);
                    // Posted to the background handler because startStaticInstall refuses to run
                    // on the main looper.
                    BackgroundExecutor.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            new ApkInstaller().startStaticInstall(UpdateManager2.this.context);

                        }
                    });
                } else {
                    //fail too much times, reset status
                    Log.d("TPMS", "onServiceCreate: install fail!!!! STOP... installCount = " + installCount);
                    UpdatePrefs.getInstance(context).resetUpdateStatus();
                }
            }
        }
        SeltaLioUpdateHandler.getInstance(context);
    }


    public void startDownload(boolean continueBreakPoint) {
        Log.d("TPMS", "startDownLoad: ~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Download parameters are reloaded from prefs, so this works both after
        // shouldStartDownload persisted them and on a cold start; it returns early if url or md5
        // is empty.
        downloadUrl = UpdatePrefs.getInstance(context).getString("down_url");
        serverVersionCode = UpdatePrefs.getInstance(context).getLong("down_version");
        downloadMd5 = UpdatePrefs.getInstance(context).getString("down_md5");
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(downloadMd5)) {
            return;
        }
        Handler bgHandler = BackgroundExecutor.getHandler();
        // 只在后台线程中下载
        if (bgHandler.getLooper() != Looper.getMainLooper()) {
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (downloader == null) {
                        downloader = UpdateManager.getInstance(context);
                    }
                    ContextHolder.init(context);
                    // Every caller in this class passes false for continueBreakPoint.
                    downloader.download(context, downloadUrl, downloadMd5, continueBreakPoint);
                }
            });
        }
    }

    @Override
    public void onServiceDestory() {
    }
}
