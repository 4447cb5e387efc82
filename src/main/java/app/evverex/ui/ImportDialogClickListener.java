/*
 * Handles the import task's dialog buttons, each chosen by mode. Mode 0 deletes the work and local
 * download folders and closes the activity. Mode 1 starts background thread kind 0. Mode 2 sets
 * the third progress message, clears SD card mode and starts background thread kind 1. Any other
 * mode deletes the work folder, dismisses the progress dialog and closes the activity.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GDriveImporter;

import java.io.File;

public final class ImportDialogClickListener implements DialogInterface.OnClickListener {

    public final GDriveImportTask owner;
    public final int mode;

    public ImportDialogClickListener(GDriveImportTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (mode) {
            case 0: {
                // workDir cleanup and finish
                GDriveImportTask task = this.owner;
                FileUtil.deleteRecursive(new File(task.workDir));
                FileUtil.deleteRecursive(task.gdriveLocalDir);
                task.activity.finish();
            }
            break;
            case 2: {
                // set progress message and start background thread
                GDriveImporter.debugLog("start load process");
                GDriveImportTask task = this.owner;
                // The progress message and the SD card flag are set before the thread starts, so
                // the thread sees them when it begins.
                task.progressMessage = task.activity.getString(R.string.gdi_prog_3);
                task.isSdCardMode = false;
                new BackgroundTaskThread(1, this).start();
            }
            break;
            // Unlike mode 0, this path leaves gdriveLocalDir in place and dismisses the progress
            // dialog.
            default: {
                // workDir cleanup, dismiss progress dialog and finish
                GDriveImportTask task = this.owner;
                FileUtil.deleteRecursive(new File(task.workDir));
                BackupUtils.dismissSafely(task.progressDialog);
                task.activity.finish();
            }
            break;
            // Case labels are matched by value, so mode 1 still reaches this block even though it
            // comes after default.
            case 1: {
                // spawn background thread
                new BackgroundTaskThread(0, this).start();
            }
            break;
        }
    }
}
