package app.device.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Hex digests of package signing certificates and of strings. */
public class KeyUtil {

    /** Digest (algorithm as named, e.g. "MD5") of the package's first signing certificate, or null. */
    public static String getSignature(Context context, String packageName, String algorithm) {
        try {
            Signature signature = firstSignature(context, packageName);
            return signature == null ? null : digest(signature.toByteArray(), algorithm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageAuthorized(Context context, String packageName, String key) {
        return TextUtils.equals(getSignature(context, packageName, "MD5"), key);
    }

    /** SHA-256 of the package's first signing certificate ("" when it has none). */
    public static String getPackageSignature(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Signature signature = firstSignature(context, packageName);
        return signature == null ? "" : digest(signature.toByteArray(), "SHA-256");
    }

    /** SHA-256 hex digest of the key text, or null when the digest is unavailable. */
    public static String buildKey(String key) {
        return digest(key.getBytes(StandardCharsets.UTF_8), "SHA-256");
    }

    /** Lowercase hex digest, or null when the algorithm is unavailable. */
    private static String digest(byte[] bytes, String algorithm) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static Signature firstSignature(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info.signingInfo != null) {
            Signature[] signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
            if (signatures != null && signatures.length > 0) return signatures[0];
        }
        return null;
    }
}
