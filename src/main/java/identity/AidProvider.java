package identity;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.device.info.DeviceInfo;
import util.ContextHolder;

/**
 * Device identity values read without a context of the caller's own.
 */
public class AidProvider {

    public static String getDeviceId() {
        return DeviceInfo.getDeviceId3(ContextHolder.get());
    }

    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) ContextHolder.get().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }
}
