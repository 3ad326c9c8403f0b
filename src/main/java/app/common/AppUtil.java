/*
 * Static device and package helpers share one Gson instance and one Handler bound to the main
 * looper. Device queries for memory, storage and SIM operator catch failures and return 0 or an
 * empty string instead of throwing. getSignatureHashes feeds each certificate through
 * getSignatureDigest, which turns it into a lowercase hex digest, and failures are reported
 * through PtLog.
 */
package app.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AppUtil {

    /**
     * Shared by every toJson call; a Gson instance can be used from several threads for
     * serialization.
     */
    private static Gson gson = new Gson();

    /**
     * Created at class load and bound to the main looper, so posted work runs on the UI thread
     * whichever thread first loads this class.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int getTotalMemoryGb(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return 0;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            // 1024^3 is 1,073,741,824, which still fits in an int. Dividing with scale 0 and
            // RoundingMode.UP rounds any fraction up, so 5.6 GiB of totalMem reports 6.
            final BigDecimal oneGb = new BigDecimal(1024 * 1024 * 1024);
            return new BigDecimal(memoryInfo.totalMem).divide(oneGb, 0, RoundingMode.UP).intValue();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static String getSignatureDigest(Signature signature, String algorithmName) {
        byte[] signBytes = signature.toByteArray();
        // Stays null if the algorithm name is not available, so callers must treat null as
        // failure.
        String strSignature = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance(algorithmName);
            byte[] digest = algorithm.digest(signBytes);
            StringBuilder sb = new StringBuilder();
            for (byte aDigest : digest) {
                // OR-ing 0x100 forces three hex digits, so dropping the first one keeps a leading
                // zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
                String hexStringTmp = Integer.toHexString((aDigest & 0xFF) | 0x100).substring(1, 3);
                sb.append(hexStringTmp);
            }
            strSignature = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            PtLog.logError("AppUtil", "getSignatureString fail, exception: " + e.toString());
        }
        return strSignature;
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static List<String> getSignatureHashes(Context context, String packageName) {
        // Null, not an empty list, is returned for bad arguments, a missing package or no
        // signatures; an empty list results only when every digest fails.
        List<String> signatureHashList = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pkgInfo != null && pkgInfo.signingInfo != null) {
                    Signature[] signatures;
                    // A single signer reports its certificate history, including earlier rotated
                    // certificates, while multiple signers report only the current APK signers.
                    if (!pkgInfo.signingInfo.hasMultipleSigners()) {
                        signatures = pkgInfo.signingInfo.getSigningCertificateHistory();
                    } else {
                        signatures = pkgInfo.signingInfo.getApkContentsSigners();
                    }
                    if (signatures != null && signatures.length > 0) {
                        signatureHashList = new ArrayList<>();
                        for(Signature signature: signatures) {
                            // Null digests are skipped, so the list can be shorter than the
                            // signature array.
                            String digest = getSignatureDigest(signature, "SHA256");
                            if (!TextUtils.isEmpty(digest)) {
                                signatureHashList.add(digest);
                            }
                        }
                    } else {
                        PtLog.logError("AppUtil", "getSignatures fail, no signature");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                PtLog.logError("AppUtil", "getSignatures fail, exception: " + e.toString());
            }
        } else {
            PtLog.logWarning("AppUtil", "getSignatures fail, context or packageName is null");
        }
        return signatureHashList;
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    // Rounds the data partition size up to the next listed GB bucket; 0 when it exceeds the largest one.
    public static int getStorageSizeLevel() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long totalSize = stat.getBlockCountLong() * stat.getBlockSizeLong();
            long[] gb = new long[] { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048 };
            int[] levels = new int[] { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048 };
            int level = 0;
            for (int i = 0; i < levels.length; i++) {
                // gb is a long array, so the product is computed in long without overflow. A 100
                // GiB partition fails 2 through 64 and first fits at 128, returning 128.
                long thresholdGb = gb[i] * 1024 * 1024 * 1024;
                if (totalSize <= thresholdGb) {
                    level = levels[i];
                    break;
                }
            }
            return level;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getSimOperator(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }

            // Returns whatever the telephony service reports, usually the SIM's MCC plus MNC,
            // which can itself be empty.
            return telephonyManager.getSimOperator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
