package settings;

import android.content.Context;
import android.provider.Settings;

/**
 * The lock-screen notification switch, Settings.Global "os_lck_noti_sw" as NotifyConfigManager
 * writes it: on unless it is "disable".
 */
public class LockNotifySwitchManager {
    private static LockNotifySwitchManager instance;
    private final Context context;

    private LockNotifySwitchManager(Context context) {
        this.context = context;
    }

    public static synchronized LockNotifySwitchManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockNotifySwitchManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSwitchOn() {
        return !"disable".equals(Settings.Global.getString(context.getContentResolver(), "os_lck_noti_sw"));
    }
}
