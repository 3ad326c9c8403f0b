/*
 * Copies a downloaded update APK from the update cache directory into a PackageInstaller session
 * and commits it, with the result delivered later to UpdateInstallReceiver. The method must run
 * off the main thread. Before any file work it bumps the persisted install counter and sets
 * update_status to installing, which UpdateManager2 reads on its next start to decide whether to
 * retry. Each failure is reported through trackTpmsUpdateInstall with status "0" and ends in a
 * false return.
 */
package app.tpms.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.obdaza.update.UpdateInstallReceiver;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.BuildInfo;
import jobs.Obdaza;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {

    /**
     * Returns true only when the whole file was written, both streams closed and commit raised no
     * SecurityException; true means the install was handed to the system, not that it finished.
     */
    public boolean startStaticInstall(Context context) {

        // Only the file path drives the install; the persisted md5 and version are read just to
        // label the tracking events.
        String filePath = FileUtils.getUpdateDir(context) + "/tpms_new_pkg";
        String pkgDownMd5 = UpdatePrefs.getInstance(context).getString("down_md5");
        long downVersion = UpdatePrefs.getInstance(context).getLong("down_version");
        if (Obdaza.debug) {
            Log.d("TPMS", "startStaticInstall: progress ====== thread = " + Thread.currentThread().getName());
            Log.d("TPMS", "startStaticInstall: is main thread = " + (Looper.myLooper() == Looper.getMainLooper()) + ", installing apk full path = " + filePath);
        }
        // Refused on the main looper because the copy below does blocking file and session I/O;
        // callers must post this to a worker thread, as UpdateManager2 does.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("TPMS", "startStaticInstall: func must not run in main thread !!! return");
            AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                    "0", pkgDownMd5, downVersion + " is main thread, return", DeviceInfo.readOsVersion(),
                    "2.13");
            return false;
        }

        // The counter is bumped before the file checks, so every attempt past the thread check
        // counts toward the retry limit of 4 that UpdateManager2 applies.
        int installCount = UpdatePrefs.getInstance(context).getInt("intall_count");
        UpdatePrefs.getInstance(context).putInt("intall_count", installCount + 1);
        Log.d("TPMS", "startStaticInstall: installing count = " + UpdatePrefs.getInstance(context).getInt("intall_count"));

        // Set before any work so that the next onServiceCreate finds the installing state and
        // compares down_version with the running version to judge the outcome.
        UpdatePrefs.getInstance(context).putString("update_status", "update_status_installing");
        PackageManager ipm = context.getPackageManager();
        PackageInstaller pi = ipm.getPackageInstaller();
        File file = new File(filePath);
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        boolean success = false;
        try {
            // An absent file and an unparseable archive both end with resetUpdateStatus and false,
            // before any session is created.
            if (!file.exists()) {
                Log.d("TPMS", "startStaticInstall: file is no exists");
                AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                        "0", pkgDownMd5, downVersion + " file is no exists，stop!!!", DeviceInfo.readOsVersion(),
                        "2.13");
                UpdatePrefs.getInstance(context).resetUpdateStatus();
                return false;
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            // Flags 0 reads only the manifest basics; null here means the file is not a parseable
            // APK, for example a truncated download.
            PackageInfo apkPackageInfo = ipm.getPackageArchiveInfo(filePath, 0);
            if (apkPackageInfo == null) {
                Log.d("TPMS", "startStaticInstall: apkPackageInfo == null");
                AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                        "0", pkgDownMd5, downVersion + " apkPackageInfo null, return",
                        DeviceInfo.readOsVersion(), "2.13");
                UpdatePrefs.getInstance(context).resetUpdateStatus();
                return false;
            }
            String pkgName = apkPackageInfo.packageName;
            String versionName = apkPackageInfo.versionName;
            int versionCode = apkPackageInfo.versionCode;
            // parse pkg name success
            int pkgInstallLocal = apkPackageInfo.installLocation;
            if (Obdaza.debug) {
                Log.d("TPMS", "pmInstall: pkgName = " + pkgName + ", versionName = "
                        + versionName + ", versionCode = " + versionCode + ", pkgInstallLocal = " + pkgInstallLocal + ",,,, apkPackageInfo = " + apkPackageInfo);
            }
            String packageName = pkgName;
            // The session takes the package name and install location declared by the archive
            // itself, not by this app.
            params.setAppPackageName(packageName);
            params.setInstallLocation(pkgInstallLocal);

            params.setSize(file.length());
            session = pi.openSession(pi.createSession(params));

            in = new FileInputStream(file);

            out = session.openWrite("PackageInstaller", 0, file.length());
            // Copies in 1 MiB chunks: a 2.5 MiB file takes reads of 1, 1 and 0.5 MiB before read
            // returns -1.
            byte[] buffer = new byte[1048576];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync forces the staged bytes to storage before the stream is closed and the session
            // committed.
            session.fsync(out);
            // success turns true only after the full copy; any IOException from session creation,
            // openWrite or the copy leaves it false.
            success = true;
        } catch (IOException e) {
            Log.d("TPMS", "startStaticInstall: FileInputStream a exception e = " + e.getMessage());
            AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                    "0", pkgDownMd5, downVersion + " FileInputStream exception: " + e.toString(),
                    DeviceInfo.readOsVersion(), "2.13");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("TPMS", "startStaticInstall: out.close exception e = " + e.getMessage());
                    AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                            "0", pkgDownMd5, downVersion + " out.close exception: " + e.toString(),
                            DeviceInfo.readOsVersion(), "2.13");
                    // A failed close also counts as failure, so the session is abandoned below
                    // instead of committed.
                    success = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("TPMS", "startStaticInstall: in.close exception e = " + e.getMessage());
                    AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                            "0", pkgDownMd5, downVersion + " in.close exception: " + e.toString(),
                            DeviceInfo.readOsVersion(), "2.13");
                    success = false;
                }
            }
        }
        // A session opened but not fully written is abandoned to discard its staged data; when no
        // session was opened there is nothing to release.
        if (session != null && !success) {
            session.abandon();
            session.close();
        } else if (session != null) {
            // Explicit broadcast to UpdateInstallReceiver with request code 1; FLAG_UPDATE_CURRENT
            // reuses one PendingIntent across attempts, and FLAG_IMMUTABLE, mandatory from API 31,
            // is set in both branches.
            Intent intent = new Intent(context, UpdateInstallReceiver.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT > 30) {
                pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
            }
            Log.d("TPMS", "startStaticInstall: start install sessioin commit -------------");
            try {
                // commit returns at once; the install outcome arrives asynchronously at
                // UpdateInstallReceiver through this IntentSender.
                session.commit(pendingIntent.getIntentSender());
            } catch (SecurityException e) {
                Log.d("TPMS", "startStaticInstall:session.commit  ignore = " + e.getMessage());
                AthenaDelegator.getInstance(context).trackTpmsUpdateInstall(BuildInfo.VersionTags.versionPrefix,
                        "0", pkgDownMd5, downVersion + " session.commit exception: " + e.toString(),
                        DeviceInfo.readOsVersion(), "2.13");
                success = false;
            } finally {

                // Closing only drops this app's handle; a committed session keeps installing in
                // the system.
                session.close();
            }
        }
        return success;
    }

}
