/*
 * Does the same job as SimpleDialogFragment, but for the androidx fragment library: newInstance
 * strips the given dialog's cancel and dismiss listeners and stores it with an optional cancel
 * callback. The framework then takes the dialog from onCreateDialog and reports cancellation
 * through onCancel, which calls the stored callback. Without a stored dialog, the fragment
 * switches to non-dialog mode and returns an empty AlertDialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

public class SupportDialogFragment extends DialogFragment {

    private Dialog dialog;

    private DialogInterface.OnCancelListener cancelListener;

    private Dialog fallbackDialog;

    public static SupportDialogFragment newInstance(Dialog dialog,
            DialogInterface.OnCancelListener cancelListener) {
        SupportDialogFragment dialogFragment = new SupportDialogFragment();
        Dialog realDialog = Objects.requireNonNull(dialog, "Cannot display null dialog");
        // Clearing both listeners leaves the passed cancelListener as the only route by which the
        // caller hears about cancellation.
        realDialog.setOnCancelListener(null);
        realDialog.setOnDismissListener(null);
        dialogFragment.dialog = realDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is null when the fragment was not built by newInstance, because nothing else
        // assigns the field.
        if (dialog == null) {
            setShowsDialog(false);
            // The fallback is created once and then reused on later calls.
            if (fallbackDialog == null) {
                fallbackDialog =
                        new AlertDialog.Builder(Objects.requireNonNull(getActivity())).create();
            }
            return fallbackDialog;
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
