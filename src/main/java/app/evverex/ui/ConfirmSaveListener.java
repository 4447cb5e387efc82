/*
 * On a positive click in a confirmation dialog, runs an optional pre-step and then starts a Drive
 * import. The import uses a new GDriveImportTask given the activity, the flag and a completion
 * runnable.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final Runnable onConfirm;
    public final Activity activity;
    public final boolean flag;
    public final Runnable onDone;

    public ConfirmSaveListener(Runnable onConfirm, Activity activity, boolean flag, UiTask onDone) {
        this.onConfirm = onConfirm;
        this.activity = activity;
        this.flag = flag;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // onConfirm may be null; the import still starts.
        Runnable r = this.onConfirm;
        if (r != null) {
            r.run();
        }

        GDriveImportTask task = new GDriveImportTask(this.activity, null, this.flag);
        // isGdriveImport and onFinished are set before execute, so the task already holds them
        // when it starts.
        task.isGdriveImport = true;
        task.onFinished = this.onDone;
        task.execute(new Void[0]);
    }
}
