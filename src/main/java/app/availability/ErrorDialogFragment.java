/*
 * Shows an error as a dialog fragment. V returns the dialog stored in the dialog field if set,
 * else builds once an empty AlertDialog from the fragment's context. showDialog adds the fragment
 * to a FragmentManager under a tag and commits it. Cancelling the dialog is forwarded to
 * cancelListener when one is set.
 */
package app.availability;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import common.ApiStatusMapper;

public class ErrorDialogFragment extends DialogFragment {
    public Dialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog alertDialog;

    @Override
    public final Dialog V() {
        Dialog dialog = this.dialog;
        if (dialog == null) {
            super.c0 = false;
            if (alertDialog == null) {
                Context context = m();
                ApiStatusMapper.checkNotNull(context);
                // Cached, so while the dialog field stays null later calls reuse this same dialog.
                alertDialog = new AlertDialog.Builder(context).create();
            }
            dialog = alertDialog;
        }
        return dialog;
    }

    public final void showDialog(FragmentManager manager, String tag) {
        super.i0 = false;
        super.j0 = true;
        manager.getClass();
        BackStackRecord record = new BackStackRecord(manager);
        record.p = true;
        // Container id 0 adds the fragment without placing it in any view.
        record.doAddOp(0, this, tag, 1);
        record.commitInternal(false);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
