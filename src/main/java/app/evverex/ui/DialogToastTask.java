/*
 * Runnable whose mode picks one UI action on the MabikiOptionDialog held in the owner's params.
 * Mode 0 toasts the et_mabk_t_noerr string, mode 1 replaces the progress dialog's message, and any
 * other mode toasts the no-space message.
 */
package app.evverex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class DialogToastTask implements Runnable {
    public final int mode;
    public final ThinTrackTask owner;

    public DialogToastTask(ThinTrackTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The duration 1 is Toast.LENGTH_LONG, used by both toasts.
                Toast.makeText(((MabikiOptionDialog) this.owner.params).hostActivity, R.string.et_mabk_t_noerr, 1).show();
                return;
            case 1:
                MabikiOptionDialog dialog = (MabikiOptionDialog) this.owner.params;
                dialog.progressDialog.setMessage(dialog.hostActivity.getString(R.string.et_mabk_prgmes2));
                return;
            default:
                Activity activity = ((MabikiOptionDialog) this.owner.params).hostActivity;
                Toast.makeText(activity, NoSpaceException.getNoSpaceMessage(activity), 1).show();
                return;
        }
    }
}
