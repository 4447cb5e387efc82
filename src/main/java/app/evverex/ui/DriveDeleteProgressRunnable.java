/*
 * Posted to the UI thread by DriveDeleteThread, so the progress dialog is changed only there.
 */
package app.evverex.ui;

import java.util.List;

/** Progress of DriveDeleteThread: kind 0 shows the count, kind 1 closes the progress and ends the flow. */
public final class DriveDeleteProgressRunnable implements Runnable {
    public final DriveDeleteThread thread;
    /**
     * Number of tracks handled so far; read only for kind 0.
     */
    public final int count;
    public final int kind;

    public DriveDeleteProgressRunnable(DriveDeleteThread thread, int count, int kind) {
        this.thread = thread;
        this.count = count;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            thread.progress.setMessage(thread.progress.getContext().getString(com.selrovio.evverex.R.string.ka_batchedit_delete_d2,
                    count, ((List) thread.task.f).size()));
        } else {
            // The dialog is closed before the callback runs, so no progress is showing when
            // onCleared is called.
            BackupUtils.dismissSafely(thread.progress);
            ((LoadCallback) thread.task.h).onCleared();
        }
    }
}
