/*
 * Drives the update of the tech.palm.id package from the remote config key os_palm_id_update.
 * applyValue parses the JSON and checks whether a previous download can be resumed by comparing
 * md5 and URL with the values in SeltaLioPrefs. It then calls checkContentValue, which compares
 * the server versionCode with the installed one, reports the result through AthenaDelegator and,
 * for a newer version, saves the download parameters. startDownload reads those parameters back
 * from the preferences and passes them to UpdateDownloader on the background handler. load resumes
 * a download that was left in the downing status.
 */
package app.seltalio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import jobs.Obdaza;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.athena.AthenaDelegator;

import com.obdaza.cloudControl.AbstractStringConfig;

import util.ContextHolder;

public class SeltaLioUpdateHandler extends AbstractStringConfig {
    /**
     * These fields are overwritten by parseContentValue and again by startDownload from the
     * preferences; a zero or empty value means there is no usable config.
     */
    private long serverVersionCode = 0L;
    private String downloadUrl = "";
    private String md5 = "";
    private String dns = "";
    /**
     * Set by applyValue; when it is false, checkContentValue resets the stored state before saving
     * new parameters.
     */
    private boolean isContinueDownload;

    private UpdateDownloader downloader;
    private static SeltaLioUpdateHandler instance;

    private SeltaLioUpdateHandler(Context context) {
        super(context, "os_palm_id_update");
    }

    private boolean checkContentValue() {
        PackageInfo packageInfo;
        try {
            // If the package is not installed, the method returns false without tracking anything.
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo("tech.palm.id", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("TPMS", "SeltaLioUpdateHander : not found palm id e = " + e.getMessage());
            return false;
        }

        Log.d("TPMS", "SeltaLioUpdateHander checkContentValue: serverVersionCode = "
            + serverVersionCode + ", currentVersionCode = " + packageInfo.getLongVersionCode()
            + ", isContinueLastDowanload = " + isContinueDownload);

        // Only URLs beginning with http pass this check, which includes https.
        boolean protocolUrl = downloadUrl.startsWith("http");
        String networkType = DeviceInfo.getNetworkType(context);
        String osVersion = DeviceInfo.readOsVersion();

        // The fourth tracker argument encodes the outcome: "1" for an incomplete or non-http
        // config, "2" for the same version, "" for a newer version that will download, and "3"
        // when the server version is older.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(md5) || serverVersionCode == 0L || !protocolUrl) {
            AthenaDelegator.getInstance(context).trackSeltalioUpdateRequest(
                "1",
                downloadUrl,
                md5,
                "1",
                osVersion,
                networkType,
                "2.13"
            );
            
            return false;

        } else if (serverVersionCode == packageInfo.getLongVersionCode()) {
            AthenaDelegator.getInstance(context).trackSeltalioUpdateRequest(
                "1",
                downloadUrl,
                md5,
                "2",
                osVersion,
                networkType,
                "2.13"
            );

            return false;

        } else if (serverVersionCode > packageInfo.getLongVersionCode()) {
            // For a new download, resetUpdateStatus clears the preferences and cancels any running
            // task before the new parameters are written; a resumed download keeps them.
            if (!isContinueDownload) {
                SeltaLioPrefs.getInstance(context).resetUpdateStatus();
            }

            SeltaLioPrefs.getInstance(context).putString("down_url", downloadUrl);
            SeltaLioPrefs.getInstance(context).putLong("down_version", serverVersionCode);
            SeltaLioPrefs.getInstance(context).putString("down_md5", md5);
            SeltaLioPrefs.getInstance(context).putString("down_dns", dns);
            // Setting the status to downing is what lets load resume this download later through
            // resumeDownloadIfDowning.
            SeltaLioPrefs.getInstance(context).putString("update_status", "update_status_downing");

            AthenaDelegator.getInstance(context).trackSeltalioUpdateRequest(
                "1",
                downloadUrl,
                md5,
                "",
                osVersion,
                networkType,
                "2.13"
            );

            return true;

        } else if (serverVersionCode < packageInfo.getLongVersionCode()) {
            AthenaDelegator.getInstance(context).trackSeltalioUpdateRequest(
                "1",
                downloadUrl,
                md5,
                "3",
                osVersion,
                networkType,
                "2.13"
            );

            return false;
        }

        // The three comparisons above cover every ordering of two long values, so this line is not
        // reached.
        return false;
    }

    /**
     * The instance keeps the Context from the first call, and later calls ignore their argument.
     */
    public static SeltaLioUpdateHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SeltaLioUpdateHandler(context);
        }
        return instance;
    }

    private void resumeDownloadIfDowning() {
        String updateStatus = SeltaLioPrefs.getInstance(context).getString("update_status");
        Log.d("TPMS", "SeltaLioUpdateHander: updateStatus = " + updateStatus);

        if ("update_status_downing".equals(updateStatus)) {
            Log.d("TPMS", "SeltaLioUpdateHander: status is downing");
            // startDownload takes the URL and md5 from the preferences, so no config has to be
            // parsed first.
            startDownload(false);
        }
    }

    private void parseContentValue(String contentValue) {
        // The fields are reset first, so malformed or incomplete JSON leaves them empty, and
        // checkContentValue then reports code 1.
        downloadUrl = "";
        serverVersionCode = 0L;
        md5 = "";
        dns = "";
        try {
            JSONObject json = new JSONObject(contentValue);
            // versionCode, apkUrl and md5 are required, while dns is optional and defaults to
            // empty.
            if (!json.has("versionCode") || !json.has("apkUrl") || !json.has("md5")) {
                Log.w("TPMS", "update tpms json error");
                return;
            }

            downloadUrl = json.getString("apkUrl");
            serverVersionCode = json.getLong("versionCode");
            md5 = json.getString("md5");
            dns = json.optString("dns", "");
        } catch (JSONException e) {
            Log.e("TPMS", "parseContentValue e = " + e.getMessage());
        }
    }

    @Override
    protected void load() {
        // The resume check runs on the background executor, not on the calling thread.
        BackgroundExecutor.execute(this::resumeDownloadIfDowning);
    }

    @Override
    protected void applyValue(String contentValue) {
        // The value is read from the inherited configValue field; the contentValue parameter is
        // not used.
        String contentValue1 = configValue;
        if (Obdaza.debug) {
            Log.d("TPMS", "onContentValueChange: contentValue = " + contentValue1);
        }

        // An empty or literal "null" config stops the update: unless the status is already none,
        // the stored state is cleared and the running task is cancelled.
        if (contentValue1 == null || TextUtils.isEmpty(contentValue1) || "null".equals(contentValue1)) {
            String updateStatus = SeltaLioPrefs.getInstance(context).getString("update_status");

            Log.d("TPMS", "onContentValueChange: pause task!!! = " + updateStatus);
            if (!"update_status_none".equals(updateStatus)) {
                SeltaLioPrefs.getInstance(context).resetUpdateStatus();
            }
            return;
        }

        parseContentValue(contentValue1);
        String updateStatus = SeltaLioPrefs.getInstance(context).getString("update_status");
        String downMd5 = SeltaLioPrefs.getInstance(context).getString("down_md5");
        String downUrl = SeltaLioPrefs.getInstance(context).getString("down_url");

        // A pending download is only resumed when it targets the same apk and md5
        isContinueDownload = !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(downloadUrl)
            && md5.equals(downMd5) && downloadUrl.equals(downUrl) && serverVersionCode > 60003193L;

        Log.d("TPMS", "onContentValueChange: updateStatus = " + updateStatus + ", isContinueLastDowanload = " + isContinueDownload);
        // Both branches run checkContentValue and start a download when it returns true; they
        // differ only in isContinueDownload, which decides whether the stored state is reset
        // first.
        if ("update_status_downing".equals(updateStatus) && isContinueDownload) {
            if (checkContentValue()) {
                Log.d("TPMS", "onContentValueChange: breakpoint resume task");
                startDownload(false);
            }
        } else {
            isContinueDownload = false;
            if (checkContentValue()) {
                Log.d("TPMS", "onContentValueChange: new task");
                startDownload(false);
            }
        }
    }

    public void startDownload(boolean isContinue) {
        Log.d("TPMS", "SeltaLioUpdateHander: startDownLoad: ~~~~~~~~~~~~~~~~~~~~~~~~~~");
        final boolean continueDownload = isContinue;
        // The parameters come from the preferences, not from the parsed fields, so a download
        // starts only after checkContentValue has saved them; an empty down_url skips it.
        downloadUrl = SeltaLioPrefs.getInstance(context).getString("down_url");
        serverVersionCode = SeltaLioPrefs.getInstance(context).getLong("down_version");
        md5 = SeltaLioPrefs.getInstance(context).getString("down_md5");

        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(md5)) {
            Handler handler = BackgroundExecutor.getHandler();
            // Only runs when the background handler is not bound to the main looper
            if (handler.getLooper() != Looper.getMainLooper()) {
                // downloadUrl and md5 are fields read when the runnable runs, not when it is
                // posted, so a later parse or startDownload can change what this task downloads.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The downloader is looked up once and then cached in the field.
                        if (downloader == null) {
                            downloader = UpdateDownloader.getInstance(context);
                        }
                        ContextHolder.init(context);
                        downloader.download(context, downloadUrl, md5, continueDownload);
                    }
                });
            }
        }
    }
}
