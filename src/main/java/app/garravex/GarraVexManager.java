package app.garravex;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obdaza.R;
import com.transsion.app.ActivityManager;
import com.transsion.lockscreen.ui.LockDialogService;

import java.util.List;

import app.device.info.ComponentCompat;

/**
 * Lock-screen pop: hands the block list (and the apps the user closed) to the vendor keyguard
 * filter, registers LockDialogService as the keyguard-intercept target, and shows the control
 * for an intercepted app.
 */
public class GarraVexManager {
    private static final String TAG = "os_lock_pop_GarraVexManager";
    private static final String[] PATHS = {"", "block", "app", "notip", "filter", "config"};
    private static GarraVexManager sInstance;
    private final Context context;
    private int syncSn;

    private GarraVexManager(Context context) {
        this.context = context;
    }

    public static synchronized GarraVexManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GarraVexManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return ComponentCompat.sdkVersion >= 302124;
    }

    /** type: 1 block, 2 app, 3 notip, 4 filter, 5 config. */
    public void notifyChange(int type) {
        Uri uri = Uri.parse("content://com.transsion.garravex.LockScreenPopProvider/" + PATHS[type]);
        context.getContentResolver().notifyChange(uri, null);
    }

    public synchronized void syncPopData(int reason) {
        if (!isEnabled()) {
            return;
        }
        PopDatabaseHelper db = PopDatabaseHelper.getInstance(context);
        List<String> hidden = db.getBlockList();
        hidden.addAll(db.getAppCloseList());
        hidden.removeAll(db.getFilterList());
        Log.d(TAG, "syncPopData: reason = " + reason + ", hidden = " + hidden);
        ActivityManager.instance().setActivityOnKeyguardIntercept(new ComponentName(context, LockDialogService.class));
        try {
            ActivityManager.instance().setVisibleToKeyguardFilter(hidden.toArray(new String[0]), ++syncSn, false);
        } catch (android.os.RemoteException e) {
            Log.e(TAG, "syncPopData: " + e);
        }
    }

    public void updatePopApps(List<String> pkgs, boolean close, String who) {
        Log.d(TAG, "updatePopApps: pkgs = " + pkgs + ", close = " + close + ", who = " + who);
        syncPopData(3);
    }

    /**
     * A blocked app asks the user whether it may show over the lock screen; the answer is stored
     * as the app's state ("1" allow, "0" closed) with the count of dialogs shown.
     */
    public void showControl(List<String> pkgs, boolean inBlock, String who) {
        Log.d(TAG, "showControl: pkgs = " + pkgs + ", inBlock = " + inBlock + ", who = " + who);
        if (!inBlock || !isEnabled()) {
            return;
        }
        for (String pkg : pkgs) {
            int count = getDialogCount(pkg) + 1;
            CharSequence label = pkg;
            try {
                PackageManager pm = context.getPackageManager();
                label = pm.getApplicationInfo(pkg, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "showControl: " + e);
            }
            DialogInterface.OnClickListener listener = (dialog, which) -> PopDatabaseHelper.getInstance(context)
                    .putAppState(pkg, which == DialogInterface.BUTTON_POSITIVE ? "1" : "0", count);
            AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(context.getString(R.string.lock_pop_message, label))
                    .setPositiveButton(R.string.lock_pop_allow, listener)
                    .setNegativeButton(R.string.lock_pop_deny, listener)
                    .create();
            dialog.getWindow().setType(2017);
            dialog.show();
        }
    }

    private int getDialogCount(String pkg) {
        Cursor cursor = PopDatabaseHelper.getInstance(context).queryPopData(2, "pkg=?", new String[]{pkg}, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("count")) : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
