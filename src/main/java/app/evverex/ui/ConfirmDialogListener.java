/*
 * Handles a confirm button of the trim dialog. Both modes copy the inputs from the content view
 * into the TrimDialog state, mark it initialized, close the dialog and queue a follow-up on the
 * state's handler. Mode 0 sets busy to true and queues kind 26; other modes set it to false and
 * queue kind 27.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.view.View;

/** Dialog button listener for TrimDialog; kind 0 sets busy, other clears it */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int kind;  // 0=busy, other=not busy
    public final TrimDialog state;
    public final View view;

    public ConfirmDialogListener(TrimDialog n, View view, int kind) {
        this.kind = kind;
        state = n;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        switch (kind) {
            case 0: {
                View content = (View) view;
                TrimDialog n = (TrimDialog) state;
                TrimDialog.readInputs(n, content);
                n.initialized = true;
                n.busy = true;
                arg0.dismiss();
                // The follow-up is posted to the handler rather than run here, so it executes as
                // its own message on the handler's queue instead of inside this click callback.
                n.handler.post(new androidx.activity.e_2(26, this));
                break;
            } default: {
                View content = (View) view;
                TrimDialog n = (TrimDialog) state;
                TrimDialog.readInputs(n, content);
                n.initialized = true;
                n.busy = false;
                arg0.dismiss();
                n.handler.post(new androidx.activity.e_2(27, this));
                break;
            }

        }
    }
}
