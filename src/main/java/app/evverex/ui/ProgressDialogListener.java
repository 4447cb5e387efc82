package app.evverex.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.selrovio.evverex_impl.GoogleDriveBackupService;

// Handles cancel or dismiss clicks on a progress dialog.
public final class ProgressDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ProgressDialog dialog;

    public ProgressDialogListener(DetachAwareProgressDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Mode 0 cancels the dialog, which also fires any cancel listener. Every other mode first
        // raises the Drive cancel flag and then only dismisses.
        switch(mode) {
        case 0:
            this.dialog.cancel();
            return;
        default:
            boolean debugLogging = GoogleDriveBackupService.debugLogging;
            // Mark the Drive sync as cancelled before closing the dialog.
            GoogleDriveSync.cancelled = true;
            this.dialog.dismiss();
            return;
        }
    }
}
