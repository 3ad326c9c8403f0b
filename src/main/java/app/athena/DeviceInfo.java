package app.athena;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.app.ActivityManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

import app.device.info.ComponentCompat;

import app.device.info.Md5Hex;

public class DeviceInfo {
    private static String cachedChipId = null;

    private static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns 1 when the provider cursor has rows and 0 when it is empty. Returns -1 when neither
     * package is installed, the query gives null, or it throws.
     */
    public static int getLoginState(Context context) {
        int nLoginState = -1;
        Cursor cursor = null;
        try {
            // The first package wins. The second provider is queried only when the first package
            // isn't installed.
            if (isPackageInstalled(context, "tech.palm.id")) {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://com.palm.id.account.AccountProvider/logged"), null, null, null, null);
            } else if (isPackageInstalled(context, "com.rlk.mi")) {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://com.palm.id.old.account.AccountProvider/logged"), null, null, null, null);
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    nLoginState = 1;
                } else {
                    nLoginState = 0;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return nLoginState;
    }

    public static String getCpuId(Context context) {
        boolean isMediaTekPlatform = isMediaTekPlatform();
        // pfType 1 selects the /proc/rid reader and 2 the chip_uid reader. When sdkVersion is at
        // least 302110, the same code goes to getCpuId instead.
        int pfType = isMediaTekPlatform ? 1 : 2;
        String str = "";
        if (ComponentCompat.sdkVersion >= 302110) {
            str = ActivityManager.instance().getCpuId(context, pfType);
        } else if (pfType == 1) {
            str = readRidCpuId();
        } else {
            str = readChipUid();
        }
        return str;
    }

    public static int getSwitchState(Context context) {
        int switchState = -1;
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://tech.palm.find.common.SwitchProvider/switch_info"),
                new String[]{"isSwitchOn"},
                null,
                null,
                null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String switchOn = cursor.getString(cursor.getColumnIndex("isSwitchOn"));
                    // Any value other than the exact string "true", including null, counts as off
                    // (0). No row leaves -1.
                    switchState = "true".equals(switchOn) ? 1 : 0;
                }
            }
        } catch (Exception e) {
        }
        return switchState;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        // Only the hash of the identifier is returned. An empty or null id returns "".
        return TextUtils.isEmpty(deviceId) ? "" : Md5Hex.md5Hex(deviceId.getBytes());
    }

    public static String hashValue(String value) {
        return TextUtils.isEmpty(value) ? "" : Md5Hex.md5Hex(value.getBytes());
    }


    /**
     * Shares cachedChipId with readChipUid, so whichever reader fills it first answers for both.
     * An empty cache counts as a miss and triggers a re-read.
     */
    public static String readRidCpuId() {
        if (!TextUtils.isEmpty(cachedChipId)) {
            return cachedChipId;
        }

        DataInputStream dis = null;
        StringBuilder sb = new StringBuilder();
        try {
            dis = new DataInputStream(new FileInputStream("/proc/rid"));
            // A single read call takes at most 32 bytes, giving up to 64 hex digits.
            byte[] bbuf = new byte[32];
            int len;
            len = dis.read(bbuf);

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    int data = bbuf[i] & 0xFF;
                    // Pads each byte to two hex digits: 0x0A becomes "0a", not "a", so every byte
                    // adds exactly two characters.
                    if (data <= 0xF) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(data));
                }
            }
        } catch (Exception e) {
            Log.d("Obdaza", "exception: " + e);
            // Returns null and leaves the cache unset, so the next call tries again.
            return null;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
                Log.d("Obdaza", "exception: " + e);
            }
        }

        // Adds the "mt" prefix. An empty read caches "", which the cache check treats as a miss,
        // so the next call reads again.
        String cpuId = TextUtils.isEmpty(sb.toString()) ? "" : "mt" + sb;
        cachedChipId = cpuId;
        return cpuId;
    }

    public static String readChipUid() {
        if (!TextUtils.isEmpty(cachedChipId)) {
            return cachedChipId;
        }

        String cpuId = null;
        StringBuilder cpuID = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(new File("/sys/transsion/hwinfo/chip_uid")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators.
                cpuID.append(line);
            }
            cpuId = cpuID.toString();
            if (!TextUtils.isEmpty(cpuId)) {
                cachedChipId = "sp" + cpuId;
            } else {
                cachedChipId = "";
            }
        } catch (IOException e) {
            Log.d("Obdaza", "getCpuId " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.d("Obdaza", "getCpuId " + e);
            }
        }
        // After an IOException the cache is unchanged. This returns null if nothing was ever read,
        // or "" after an earlier empty read.
        return cachedChipId;
    }



    public static boolean isMediaTekPlatform() {
        String platformVal = app.device.info.DeviceInfo.getSystemPropertyOrDefault("ro.hardware", "unknown");
        // Matches on the ro.hardware prefix "mt". A missing property yields "unknown", which
        // doesn't match.
        boolean res = platformVal.startsWith("mt");
        if (res) {
            Log.d("Obdaza", "MediaTek platform");
        }
        return res;
    }

}
