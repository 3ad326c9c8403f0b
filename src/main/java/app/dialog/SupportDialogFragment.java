package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.b_2;
import androidx.fragment.app.f_2;

import i0.h_2;

public class SupportDialogFragment extends b_2 {

    private Dialog dialog;

    private DialogInterface.OnCancelListener cancelListener;

    private Dialog fallbackDialog;

    public static SupportDialogFragment newInstance(Dialog dialog,
            DialogInterface.OnCancelListener cancelListener) {
        SupportDialogFragment dialogFragment = new SupportDialogFragment();
        Dialog realDialog = h_2.i(dialog, "Cannot display null dialog");
        realDialog.setOnCancelListener(null);
        realDialog.setOnDismissListener(null);
        dialogFragment.dialog = realDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }
        return dialogFragment;
    }

    @Override
    public Dialog i1(Bundle savedInstanceState) {
        if (dialog == null) {
            j1(false);
            if (fallbackDialog == null) {
                fallbackDialog =
                        new AlertDialog.Builder(h_2.h(p())).create();
            }
            return fallbackDialog;
        }
        return dialog;
    }

    @Override
    public void l1(f_2 manager, String tag) {
        super.l1(manager, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
