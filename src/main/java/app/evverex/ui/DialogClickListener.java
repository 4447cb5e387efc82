/*
 * Handles the two confirm buttons of the smoothing options dialog. Both read the dialog's inputs
 * into the owner and turn smoothing on. Mode 0 also turns the method on, while any other mode
 * turns it off. The dialog is then dismissed and a follow-up task, kind 21 or 22, is posted to the
 * owner's handler.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.view.View;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final View anchor;
    public final SmoothingOptionsDialog owner;

    public DialogClickListener(SmoothingOptionsDialog owner, View anchor, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (mode) {
            case 0:
                {
                    final View anchor = this.anchor;
                    final SmoothingOptionsDialog self = this.owner;
                    // Inputs are read before the dialog is dismissed, while its views still hold
                    // the values entered.
                    SmoothingOptionsDialog.readDialogInput(self, anchor);
                    self.smoothingEnabled = true;
                    self.methodEnabled = true;
                    dlg.dismiss();
                    // Posting rather than running inline puts the follow-up on the handler's
                    // queue, after this click callback has returned.
                    self.handler.post(new androidx.activity.e_2(21, this));
                }
                break;
            default: {
                final View anchor = this.anchor;
                final SmoothingOptionsDialog self = this.owner;
                SmoothingOptionsDialog.readDialogInput(self, anchor);
                self.smoothingEnabled = true;
                self.methodEnabled = false;
                dlg.dismiss();
                self.handler.post(new androidx.activity.e_2(22, this));
            }
            break;
        }
    }
}
