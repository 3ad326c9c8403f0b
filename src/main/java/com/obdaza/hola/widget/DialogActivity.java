/*
 * Shows a yes/no dialog about an app, built from the DialogContent passed under the intent extra
 * "content". onCreate loads the layout, wires both buttons, and then fills in the title, icon and
 * message. The icon step records the package name that the message step uses to find the app label
 * to highlight, so that order must be kept. Either button broadcasts its choice (1 for yes, 0 for
 * no) to one fixed package and then closes the activity.
 */
package com.obdaza.hola.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obdaza.hola.R;

public class DialogActivity extends Activity {

    private RoundImageView iconView;
    private TextView titleView, messageView;
    private String pkgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hola_dialog_layout);
        // Touches outside the dialog window do not finish the activity.
        setFinishOnTouchOutside(false);

        iconView = findViewById(R.id.hola_dialog_icon);
        titleView = findViewById(R.id.hola_dialog_title);
        messageView = findViewById(R.id.hola_dialog_message);

        findViewById(R.id.hola_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(1);
            }
        });

        findViewById(R.id.hola_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(0);
            }
        });

        // The "content" extra must hold a DialogContent.
        DialogContent content = (DialogContent) getIntent().getSerializableExtra("content");
        setTitleText(content.title);
        // This must run before setMessageText: loadAppIcon stores pkgName, which the highlight
        // lookup reads.
        setIconDrawable(loadAppIcon(content.pkgName));
        setMessageText(content.message);
    }

    private void setTitleText(String title) {
        // Only an empty title falls back to the default reminder string. Any other value, null
        // included, goes straight to setText.
        if ("".equals(title))
            titleView.setText(R.string.reminder);
        else
            titleView.setText(title);
    }

    // Highlights the app's label inside the message text
    private void setMessageText(String message) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            String appName = info.loadLabel(pm).toString();
            SpannableString ss = new SpannableString(message);
            // For example, the label "Mail" in "Mail wants to open" gives pos 0 and len 4, so
            // characters 0 to 4 are styled. If the label is absent, pos is -1, setSpan throws, and
            // the catch shows the message unstyled.
            int pos = message.indexOf(appName);
            int len = appName.length();
            ColorStateList colorStateList = ColorStateList.valueOf(getColor(R.color.hola_message_highlight_color));
            int textSize = (int) getResources().getDimension(R.dimen.message_highlight_size);
            TextAppearanceSpan span = new TextAppearanceSpan("sans-serif", Typeface.NORMAL, textSize, colorStateList, null);
            ss.setSpan(span, pos, pos + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(ss);
        } catch (Exception e) {
            Log.e("TPMS", "setMessage exception = "+e);
            messageView.setText(message);
        }
    }

    private Drawable loadAppIcon(String pkgName) {
        this.pkgName = pkgName;
        Drawable icon;
        try {
            icon = getPackageManager().getApplicationIcon(pkgName);
        } catch (Exception e) {
            Log.e("TPMS", "icon exception = "+e.toString());
            icon = getDrawable(R.drawable.hola_dialog_icon_default);
        }
        return icon;
    }

    private void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    private void sendResult(int button) {
        Intent intent = new Intent();
        intent.setAction("com.obdaza.dialog");
        intent.putExtra("button", button);
        // Limiting the broadcast to one package means only that app's receivers for the action
        // hear the answer.
        intent.setPackage("com.obdaza");
        sendBroadcast(intent);
        finish();
    }
}
