/*
 * Background thread that deletes each Google Drive file in a list through the Drive API and
 * reports progress on the activity's UI thread: one update per file with flag 0, then a final
 * update with flag 1 from the finally block.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.List;

public final class DriveDeleteThread extends Thread {

    public final androidx.appcompat.widget.z_2 task;
    public final ProgressDialog progress;

    public DriveDeleteThread(androidx.appcompat.widget.z_2 task, DetachAwareProgressDialog progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        androidx.appcompat.widget.z_2 task = this.task;
        // Counts only deletions that returned without IOException, so updates can report fewer
        // than the files processed.
        int deleted = 0;

        try {
            for (File file : (List<File>)task.f) {
                try {
                    GoogleDriveSync.logDebug("del:" + file.getName());
                    ((Drive) task.g).files().delete(file.getId()).execute();
                    GoogleDriveSync.logDebug(" ->OK");
                    deleted++;
                } catch (IOException e) {
                    // A failed deletion is only logged; the loop moves on to the next file.
                    GoogleDriveSync.logError(e);
                }

                ((Activity) task.e).runOnUiThread(new DriveDeleteProgressRunnable(this, deleted, 0));
            }
        } finally {
            ((Activity) task.e).runOnUiThread(new DriveDeleteProgressRunnable(this, deleted, 1));
        }

    }
}
