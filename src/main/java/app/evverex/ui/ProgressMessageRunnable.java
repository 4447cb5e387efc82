/*
 * Writes a percentage message into the progress dialog of the task it wraps. Kind 0 treats the
 * task as a CopyFileTask and uses the copying text; any other kind treats it as a
 * WorkoutExportTask and uses the fu_prog_2 text.
 */
package app.evverex.ui;

import android.os.AsyncTask;

import com.selrovio.evverex.R;

/**
 * Shows the progress percentage in the task's progress dialog.
 */
public final class ProgressMessageRunnable implements Runnable {

    public final int kind;
    public final AsyncTask task;
    public final float progress;

    public ProgressMessageRunnable(AsyncTask task, float progress, int kind) {
        this.kind = kind; this.task = task; this.progress = progress;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CopyFileTask fu = (CopyFileTask) task;
                fu.progressDialog.setMessage(
                    fu.activity.getString(R.string.fu_copying) + (int) (progress * 100.0F) + "%");
                break;
            }
            default: {
                WorkoutExportTask Kmi = (WorkoutExportTask) task;
                Kmi.progressDialog.setMessage(
                    Kmi.context.getString(R.string.fu_prog_2) + (int) (progress * 100.0F) + "%");
                break;
            }
        }
    }
}
