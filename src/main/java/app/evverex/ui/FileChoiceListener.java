/*
 * Handles clicks in the Drive data-selection dialog. List taps (mode 1) store the tapped position
 * in the shared uploadCount. The OK button (mode 0) looks up the file at that position, shows a
 * preparation progress dialog and starts a BackgroundTask for it.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.google.api.services.drive.model.File;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

public final class FileChoiceListener implements DialogInterface.OnClickListener {
    public FileChoiceListener(DataSelectRunnable runnable, int i) {
        mode = i;
        dSelRunnable = runnable;
    }

    public final int mode;
    public final DataSelectRunnable dSelRunnable;

    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
        final DataSelectRunnable dsr = dSelRunnable;
        // For the OK button, which is a button id, not a list position, so the position saved by
        // earlier taps is used instead.
        File selFile = (File) dsr.items.get(dsr.backup.uploadCount);
        GoogleDriveSync.logDebug("choiced:" + selFile.getName() + "," + selFile.getId());
        final MainAct activity = dsr.activity;
        final DetachAwareProgressDialog dialog2 = BackupUtils.createProgressDialog(activity, activity.getString(R.string.eu_bt_prepare));
        dialog2.show();
        final BackgroundTask backgroundTask = new BackgroundTask(this, selFile, dialog2, 1);
        backgroundTask.start();
        break;
        default:
        dSelRunnable.backup.uploadCount = which;
        break;
        }
        return;
    }
}
