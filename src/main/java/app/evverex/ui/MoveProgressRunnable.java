/*
 * Posted to the UI thread by MoveTracksThread, so the progress dialog and the list activity are
 * changed only there.
 */
package app.evverex.ui;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

/** Progress of MoveTracksThread: kind 0 shows the count, kind 1 closes the progress and reloads every page. */
public final class MoveProgressRunnable implements Runnable {
    public final MoveTracksThread thread;
    public final int count;
    public final int kind;

    public MoveProgressRunnable(MoveTracksThread thread, int count, int kind) {
        this.thread = thread;
        // Number of tracks handled so far; read only for kind 0.
        this.count = count;
        this.kind = kind;
    }

    @Override
    public void run() {
        KukanAct kukan = (KukanAct) thread.state.i;
        if (kind == 0) {
            thread.progress.setMessage(kukan.getString(R.string.ka_move_group_t) + " " + count + "/" + ((int[]) thread.state.g).length);
        } else {
            BackupUtils.dismissSafely(thread.progress);
            // The selecting index is cleared before refreshAll, so the reloaded pages are drawn
            // without it.
            kukan.selectingIndex = null;
            kukan.refreshAll();
        }
    }
}
