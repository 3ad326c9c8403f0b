// Stand-in for the phone vendor's OS framework class com.transsion.app.ActivityManager.
// It keeps what it is given (keyguard filters, the window-event listeners) so that a test or the
// start can read them and fire the callbacks.
package com.transsion.app;

import android.content.ComponentName;
import android.content.Context;

import com.transsion.common.IbooleanReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityManager {
    public interface IWindowEventCallback {
        void onDisableKeyguard(int uid, IbooleanReceipt receipt, int sn) throws android.os.RemoteException;

        void onDismissKeyguard(ComponentName cn, IbooleanReceipt receipt, int sn) throws android.os.RemoteException;

        void onWindowsAboveKeyguard(String[] componentNames, int sn);
    }

    private static final ActivityManager INSTANCE = new ActivityManager();

    public final List<IWindowEventCallback> windowEventListeners = new ArrayList<>();
    /** Last keyguard filter per kind (true: visible, false: hidden). */
    public final Map<Boolean, String[]> keyguardFilters = new HashMap<>();
    public int[] disableKeyguardFilter;
    public Object activityOnKeyguardIntercept;

    public static ActivityManager instance() {
        return INSTANCE;
    }

    /** The CPU id the vendor service reports: the Java system property "transsion.cpuid" here. */
    public String getCpuId(Context context, int type) {
        return System.getProperty("transsion.cpuid", "");
    }

    public synchronized void setVisibleToKeyguardFilter(String[] pkgs, int sn, boolean visible) throws android.os.RemoteException {
        keyguardFilters.put(visible, pkgs);
    }

    public synchronized void setDisableKeyguardFilter(int[] uids, int sn, boolean enable) throws android.os.RemoteException {
        disableKeyguardFilter = enable ? uids : null;
    }

    public synchronized void setActivityOnKeyguardIntercept(Object intercept) {
        activityOnKeyguardIntercept = intercept;
    }

    public synchronized void registerWindowEventListener(IWindowEventCallback callback, int flags) {
        windowEventListeners.add(callback);
    }

    public synchronized void unregisterWindowEventListener(IWindowEventCallback callback) {
        windowEventListeners.remove(callback);
    }
}
