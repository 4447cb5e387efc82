package app.evverex.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * The time-shift dialog's buttons: kind 1 saves the shifted track, kind 0 previews it on the map
 * (and opens the dialog again). The task starts after the dialog has closed.
 */
public final class TimeShiftClickListener implements DialogInterface.OnClickListener, Runnable {
    public final TimeShiftDialog dialog;
    public final View view;
    public final int kind;

    public TimeShiftClickListener(TimeShiftDialog dialog, View view, int kind) {
        this.dialog = dialog;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        TimeShiftDialog.readFields(dialog, view);
        dialog.isShowing = true;
        dialog.isSaved = kind == 0;
        d.dismiss();
        dialog.handler.post(this);
    }

    @Override
    public void run() {
        dialog.dialog.execute();
    }
}
