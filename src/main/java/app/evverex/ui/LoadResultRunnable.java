/*
 * Shows an import task's outcome with toasts and dialogs, so it must run on the main thread. Kind
 * 0 only shows a short notice. Any other kind first dismisses the task's progress dialog, then
 * reports. On failure it shows a toast and closes the activity; otherwise it asks for
 * confirmation, giving RetryClickListener 0 for OK and 1 for Cancel.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class LoadResultRunnable implements Runnable {

    public final int kind;
    public final GDriveImportTask owner;

    public LoadResultRunnable(GDriveImportTask task, int kind) {
        this.kind = kind;
        owner = task;
    }

    @Override public final void run() {
        switch (kind)
        {
            case 0:
            {
                Toast.makeText(owner.activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_SHORT)
                        .show();
                break;
            }

            default:
            {
                GDriveImportTask task = owner;
                BackupUtils.dismissSafely(task.progressDialog);

                // The activity is closed unless the import both succeeded and was a Kukan import.
                if (!task.importSucceeded || !task.isKukanImport)
                {
                    Toast.makeText(task.activity, R.string.gdi_t_failed, Toast.LENGTH_SHORT).show();
                    task.activity.finish();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                    builder.setTitle(R.string.gdi_load_dt);
                    builder.setMessage(R.string.gdi_load_dm2b);
                    builder.setIcon(17301543);
                    builder.setPositiveButton(R.string.dialog_ok, new RetryClickListener(this, 0));
                    builder.setNegativeButton(R.string.dialog_cancel, new RetryClickListener(this, 1));
                    builder.show();
                }
                break;
            }
        }
    }

}
