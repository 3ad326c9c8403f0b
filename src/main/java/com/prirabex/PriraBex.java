/*
 * Holds the SDK's shared static state (application context, cached enabled state, and guards for
 * init and the observer) and starts its background work. init stores the context and the enable
 * flag. Only on the first call with a supported ROM, it schedules a task two minutes later on a
 * background executor. That task runs checkPartner and any pending anti-cracking report when the
 * masked device flags are nonzero, and always reports partner state. checkPartner disables the
 * device when the global disable_partner_check setting is 1, unless a success marker is stored;
 * otherwise it registers one observer that disables the device when that setting changes.
 */
package com.prirabex;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import partner.api.PartnerApi;

import app.device.info.BackgroundExecutor;
import app.common.AppUtil;
import app.common.PartnerSp;
import app.common.PtLog;

import device.PartnerStateManager;

public class PriraBex {
    public static Context appContext;
    public static int versionFlag = 1;
    private volatile static boolean initialized = false;
    private volatile static boolean observerRegistered = false;
    /**
     * -1 means undecided. init sets it from its argument; otherwise isPartnerEnabled works it out
     * on first use.
     */
    private static int cachedState = -1;
    private static int stateOn = 1;
    private static int stateOff = 0;

    public static void checkPartner(){
        // Reads through appContext's content resolver, so the context must be set first. An absent
        // setting reads as 0.
        int disablePartnerCheck = Settings.Global.getInt(appContext.getContentResolver(), "disable_partner_check", 0);
        if (disablePartnerCheck == 1){
            if (!PartnerSp.getInstance().getBoolean("disable_partner_check_success",false)){
                PartnerApi.disableDevice();
            }
        }else {
            registerPartnerObserver();
        }
    }

    public static Boolean isPartnerEnabled() {
        // With no init call, the value is derived once from the package name. For example, a
        // listed package gets stateOff, and the method then returns false.
        if (cachedState == -1){
            cachedState = isPartnerApp() ? stateOff:stateOn;
        }
        return cachedState == stateOn;
    }

    public static Boolean isPartnerApp() {
        if (appContext != null) {
            if ("com.partner.control.sdk".equals(appContext.getPackageName())
            || "com.partner.control.sdk.infinix".equals(appContext.getPackageName())
            ||"android.test.settings".equals(appContext.getPackageName())
            ||"com.xui.xhide".equals(appContext.getPackageName())
            ||"com.transsion.repaircard".equals(appContext.getPackageName())
            ||"com.partner.control.sdk.itel".equals(appContext.getPackageName())){
                return true;
            }
        }
        return false;
    }
    private static void registerPartnerObserver(){
        // Guard so that repeated checkPartner calls register only one observer.
        if (observerRegistered) {
            return;
        }
        observerRegistered = true;
        ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                Uri disablePartnerCheckUri = Settings.Global.getUriFor("disable_partner_check");
                // Only this URI comparison decides. The value read is just logged, so any change
                // to the setting, including back to 0, calls disableDevice.
                boolean equals = disablePartnerCheckUri.equals(uri);
                int disablePartnerCheck = Settings.Global.getInt(appContext.getContentResolver(), "disable_partner_check", 0);
                PtLog.debugIfEnabled("PriraBex","onChange  disablePartnerCheck : "+disablePartnerCheck+" ,equals :"+equals);
                if (equals){
                    PartnerApi.disableDevice();
                }
            }
        };
        Uri partnerUri = Settings.Global.getUriFor("disable_partner_check");
        appContext.getContentResolver().registerContentObserver(partnerUri,false,contentObserver);
        PtLog.debugIfEnabled("PriraBex","register ContentObserver");
    }

    public static void init(Context context, Boolean enable) {
        appContext = context.getApplicationContext();
        // The enable flag is recorded before the ROM check, so isPartnerEnabled reflects it even
        // on an unsupported ROM where no work is scheduled.
        cachedState = enable ? stateOn : stateOff;
        int romVersion = PartnerStateManager.getInstance().getRomVersion();
        if (romVersion < 1){
            PtLog.logWarning("PriraBex","rom not support ,romVersion： "+romVersion);
            return;
        }
        // Set only after the ROM check passes, so later init calls update the context and flag but
        // schedule nothing more.
        if (initialized) return;
        initialized = true;
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int deviceFlags = PartnerStateManager.getInstance().getDeviceFlags();
                        // Clears the two highest bits before the test, so flags that have only
                        // those bits set count as zero. For example, 0x40000000 & 0x3fffffff gives
                        // 0.
                        deviceFlags &= 0x3fffffff;
                        if (deviceFlags != 0){
                            checkPartner();
                            boolean antiCracking = PartnerSp.getInstance().getBoolean("anti_cracking_need", false);
                            if (antiCracking){
                                PartnerApi.reportAntiCrackingData();
                            }
                        }
                        PartnerApi.reportPartnerState();
                    }
                });
            }
        }, 2 * 60 * 1000L);
        PtLog.logDebugAlways("PriraBex","PriraBex init success");
    }

    /**
     * Stores only the application context. It schedules no work and leaves cachedState untouched,
     * for entry points such as the broadcast receiver.
     */
    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

}
