/*
 * Dialog click handler for a load result. Kind 0 starts a new GDriveImportTask on the same
 * activity and source file with the flag false, and any other kind finishes the activity.
 */
package app.evverex.ui;

import android.content.DialogInterface;

public final class RetryClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final LoadResultRunnable owner;

    public RetryClickListener(LoadResultRunnable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // The activity and source file come from the owner's owner, so the retry repeats
                // the same import input with a freshly built task.
                GDriveImportTask task = new GDriveImportTask(this.owner.owner.activity, this.owner.owner.sourceFile, false);
                task.execute(new Void[0]);
                break;

            default:
                this.owner.owner.activity.finish();
        }

    }
}
