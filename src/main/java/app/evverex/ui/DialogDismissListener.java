/*
 * Button click listener whose only action, in every mode, is to dismiss the dialog it was given;
 * the mode value does not change the behaviour.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int mode;

    public DialogDismissListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
