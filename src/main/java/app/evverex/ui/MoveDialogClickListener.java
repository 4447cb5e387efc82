/*
 * Click handler for KukanAct dialogs where the constructor's argument order selects the mode:
 * (parent, dialog, index, extra) gives mode 1 and (parent, index, extra, dialog) gives mode 0.
 * Mode 0 opens the move-group dialog for one entry unless RecordStorage.isRunFlag1Set is true, in
 * which case it shows an error toast. Mode 1 dismisses the dialog and calls
 * ExternalUtil.showTweetDialog with index and extra.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;
import tasks.DispatchTask;

public final class MoveDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final KukanAct act;
    public final int index;
    public final int extra;
    public final AlertDialog dialog;

    public MoveDialogClickListener(KukanAct parent, AlertDialog dialog, int index, int extra) {
        mode = 1;
        act = parent;
        this.dialog = dialog;
        this.index = index;
        this.extra = extra;
    }

    public MoveDialogClickListener(KukanAct parent, int index, int extra, AlertDialog dialog) {
        mode = 0;
        act = parent;
        this.index = index;
        this.extra = extra;
        this.dialog = dialog;
    }

    public final void onClick(View paramView) {

        switch (mode) {
        case 0:
            KukanAct parent = act;
           if (RecordStorage.isRunFlag1Set(parent)) {
            Toast.makeText(parent, R.string.ka_t_move_err, Toast.LENGTH_LONG).show();
            return;
            } else {
                // index is wrapped in a one-element array, and the DispatchTask with code 10
                // carries this listener and the current selectingIndex.
                KukanAct.showMoveGroupDialog(parent, parent, new int[]{index}, extra, new DispatchTask(10, this, parent.selectingIndex));
                return;
            }
        default:
            dialog.dismiss();
            ExternalUtil.showTweetDialog(index, extra, act);
            return;
        }
    }
}
