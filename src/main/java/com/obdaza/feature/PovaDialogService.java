/*
 * Runs as a started service that shows or hides a guide dialog according to the "command" extra,
 * "show" or "hide", and stops itself whenever the dialog is dismissed through hideGuide. The
 * dialog is drawn as a system window over the lock screen, counts how often it has been shown in
 * SharedPreferences, and mirrors its visibility to PovaManager. Its positive button also sets
 * Settings.System tran_outdoor_boost_mode to 1.
 */
package com.obdaza.feature;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import app.melterex.PovaManager;

import v4.DensityUtil;

import app.device.info.DeviceInfo;

public class PovaDialogService extends Service {

    /**
     * Reused only while showing; otherwise showGuide builds a new dialog, and hideGuide cancels
     * whichever one is current.
     */
    private AlertDialog guideDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PovaDialogService", "onCreate: ---------------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other command only logs; the super call supplies the default start
        // mode.
        String command = intent != null ? intent.getStringExtra("command") : null;
        Log.i("PovaDialogService", "onStartCommand: ---------------" + command);
        if ("show".equals(command)) {
            showGuide();
        } else if ("hide".equals(command)) {
            hideGuide();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears the PovaManager flag before cancelling, then stops the service. It runs from both
     * buttons, the Home and Back keys, and a "hide" command even when no dialog exists.
     */
    private void hideGuide() {
        Log.d("PovaDialogService", "hidePovaGuideDialog");
        PovaManager.getInstance().setPovaGuideShowing(false);
        if (guideDialog != null) {
            guideDialog.cancel();
        }
        stopSelf();
    }

    private void showGuide() {
        Log.d("PovaDialogService", "showPovaGuideDialog");
        // A second "show" while the dialog is visible is ignored, so the show count below is not
        // raised twice.
        if (guideDialog != null && guideDialog.isShowing()) {
            return;
        }
        guideDialog = new AlertDialog.Builder(this, R.style.PovaDialog).create();
        SharedPreferences sp = getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);

        View rootView = View.inflate(this, R.layout.dialog_pova_guide, null);
        CheckBox checkBox = rootView.findViewById(R.id.checkbox);
        Button dialogPositiveButton = rootView.findViewById(R.id.dialog_positive_button);
        // Each button dismisses first. With the checkbox ticked, the count becomes 3 and the guide
        // is disabled, the same state the counting rule below reaches after three shows.
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
                // Only the positive button writes this setting; the negative one leaves it
                // unchanged.
                Settings.System.putInt(getContentResolver(), "tran_outdoor_boost_mode", 1);
                if (checkBox.isChecked()) {
                    sp.edit()
                            .putInt("povaGuideShowCount", 3)
                            .putBoolean("povaGuideEnabled", false)
                            .apply();
                }
            }
        });

        Button dialogNegativeButton = rootView.findViewById(R.id.dialog_negative_button);
        dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
                if (checkBox.isChecked()) {
                    sp.edit()
                            .putInt("povaGuideShowCount", 3)
                            .putBoolean("povaGuideEnabled", false)
                            .apply();
                }
            }
        });

        guideDialog.setView(rootView);
        guideDialog.setCanceledOnTouchOutside(false);
        // Home and Back are consumed and dismiss through hideGuide, so these keys also stop the
        // service; other keys fall through to default handling. Touches outside the dialog are
        // already turned off above.
        guideDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                Log.d("PovaDialogService", "onKey keyCode = " + keyCode);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_BACK:
                        hideGuide();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Flags and type are set before show() because a dialog started from a Service has no
        // activity window to attach to.
        Window dialogWindow = guideDialog.getWindow();
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // hidden system window type
        dialogWindow.setType(2017);
        Log.d("PovaDialogService", "showPovaGuideDialog: isShowed ========== " + guideDialog.isShowing());
        guideDialog.show();
        PovaManager.getInstance().setPovaGuideShowing(true);
        // Counting happens after the dialog is shown. Counts 0, 1 and 2 are incremented and
        // stamped with lastPopGuideTime. At 3 or more, the dialog still shows but povaGuideEnabled
        // is set to false. Example: the fourth show reads 3 and only disables.
        int showCount = sp.getInt("povaGuideShowCount", 0);
        if (showCount >= 3) {
            sp.edit().putBoolean("povaGuideEnabled", false).apply();
        } else {
            sp.edit()
                    .putInt("povaGuideShowCount", showCount + 1)
                    .putLong("lastPopGuideTime", System.currentTimeMillis())
                    .apply();
        }

        // Applied after show(); with BOTTOM gravity, lp.y lifts the dialog 54 dp, converted to
        // pixels by DensityUtil, above the bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = DensityUtil.dpToPx(54.0F);
        Log.d("PovaDialogService", "initViewParam: lp.y = " + lp.y);
        dialogWindow.setAttributes(lp);

        Resources resources = getResources();
        int disabledColor = resources.getColor(R.color.disabledColor);
        // Chooses the accent colour and button drawable from the lowercased readOsVersion string:
        // null, empty or containing "hios" gives set 1, containing "xos" gives set 3, anything
        // else gives set 2. Both buttons get the background, but only the positive button's text
        // colour changes.
        String osVersion = DeviceInfo.readOsVersion();
        Log.d("PovaDialogService", "initViewParam: osVersion = " + osVersion);
        int enabledColor;
        if (osVersion == null || TextUtils.isEmpty(osVersion)) {
            enabledColor = resources.getColor(R.color.enabledColor1);
            dialogPositiveButton.setBackgroundResource(R.drawable.round_button_1);
            dialogNegativeButton.setBackgroundResource(R.drawable.round_button_1);
            dialogPositiveButton.setTextColor(resources.getColor(R.color.enabledColor1));
        } else {
            osVersion = osVersion.toLowerCase();
            if (osVersion.contains("hios")) {
                enabledColor = resources.getColor(R.color.enabledColor1);
                dialogPositiveButton.setBackgroundResource(R.drawable.round_button_1);
                dialogNegativeButton.setBackgroundResource(R.drawable.round_button_1);
                dialogPositiveButton.setTextColor(resources.getColor(R.color.enabledColor1));
            } else if (osVersion.contains("xos")) {
                enabledColor = resources.getColor(R.color.enabledColor3);
                dialogPositiveButton.setBackgroundResource(R.drawable.round_button_3);
                dialogNegativeButton.setBackgroundResource(R.drawable.round_button_3);
                dialogPositiveButton.setTextColor(resources.getColor(R.color.enabledColor3));
            } else {
                enabledColor = resources.getColor(R.color.enabledColor2);
                dialogPositiveButton.setBackgroundResource(R.drawable.round_button_2);
                dialogNegativeButton.setBackgroundResource(R.drawable.round_button_2);
                dialogPositiveButton.setTextColor(resources.getColor(R.color.enabledColor2));
            }
        }
        // The first matching row wins: -state_checked matches any unchecked state and gets
        // disabledColor, while the checked state gets the chosen accent.
        checkBox.setButtonTintList(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        }, new int[]{
                disabledColor,
                enabledColor,
        }));

    }
}
