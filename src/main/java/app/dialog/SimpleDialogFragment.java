/*
 * Wraps an existing Dialog in a framework DialogFragment so the fragment manager shows and
 * dismisses it. newInstance removes the dialog's own cancel and dismiss listeners, then stores the
 * dialog and an optional cancel callback. onCreateDialog hands the stored dialog back, and
 * onCancel forwards cancellation to the callback. If the fragment has no stored dialog, it turns
 * off dialog mode and returns an empty AlertDialog built from the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Objects;

public class SimpleDialogFragment extends DialogFragment {

    private Dialog dialog;

    private DialogInterface.OnCancelListener cancelListener;

    private Dialog fallbackDialog;

    public static SimpleDialogFragment newInstance(Dialog dialog,
            DialogInterface.OnCancelListener cancelListener) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        Dialog realDialog = Objects.requireNonNull(dialog, "Cannot display null dialog");
        // Listeners the caller attached are removed, so cancellation reaches the caller only
        // through the cancelListener passed here.
        realDialog.setOnCancelListener(null);
        realDialog.setOnDismissListener(null);
        dialogFragment.dialog = realDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }
        return dialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog field is set only by newInstance, so it is null whenever the framework
        // creates this fragment through its no-argument constructor.
        if (dialog == null) {
            // Turning off dialog mode keeps the fragment from showing the empty placeholder
            // dialog.
            setShowsDialog(false);
            // The placeholder is cached, so repeated calls return the same instance.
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
}
