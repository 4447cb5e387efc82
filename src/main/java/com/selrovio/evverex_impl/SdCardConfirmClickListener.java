/*
 * OK button of the confirmation dialog from SdCardSetConfirmListener. It reads the saved SD path
 * and tries to apply it. On success it unchecks primarySwitch, records through SdCardManageAct
 * that the external SD is in use and shows a toast. On failure it shows an error alert naming that
 * path and unchecks secondarySwitch.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selrovio.evverex.R;

// SdCardConfirmClickListener — set SD path or show error alert.
public final class SdCardConfirmClickListener implements DialogInterface.OnClickListener {
    public final SdCardSetConfirmListener parent;
    public SdCardConfirmClickListener(SdCardSetConfirmListener parent) { this.parent = parent; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        String path = SdCardManageAct.getSavedSdPath(parent.owner.activity);
        boolean ret = SdCardManageAct.trySetSdPath(parent.owner.activity, path);
        if (ret) {
            parent.primarySwitch.setChecked(false);
            SdCardManageAct.setUsingExternalSd(parent.owner.activity, true);
            Toast.makeText(parent.owner.activity, R.string.scma_t_afterset, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.owner.activity);
            builder.setTitle(R.string.rd_sdcard_err);
            // The saved path goes on its own line after the error text, so the user sees which
            // location could not be set.
            String msg = parent.owner.getString(R.string.scma_set_err) + "\n" + SdCardManageAct.getSavedSdPath(parent.owner.activity);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.dialog_ok, new EmptyDialogClickListener());
            builder.show();
            // Unchecking here undoes the switch-on that SdCardSetConfirmListener accepted before
            // the dialog appeared.
            parent.secondarySwitch.setChecked(false);
        }
    }
}
