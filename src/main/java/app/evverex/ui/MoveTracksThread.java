/*
 * Background thread that moves each listed track from one group's record file to the group given
 * by targetIndex. For each track it copies the records to the target file, calls
 * copyRecordsWithoutRange on the source group and deletes the four cached data sets for that track
 * in the source group. It then posts a progress update to the UI thread. Whatever the outcome, it
 * marks a full Google Drive sync pending and posts a final update.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;

public final class MoveTracksThread extends Thread {

    public final androidx.appcompat.widget.s_2 state;
    public final int targetIndex;
    public final ProgressDialog progress;
    public final int extra1;
    public final int extra2;

    public MoveTracksThread(androidx.appcompat.widget.s_2 state, int targetIndex, DetachAwareProgressDialog progress, int extra1, int extra2) {
        this.state = state;
        this.targetIndex = targetIndex;
        this.progress = progress;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    @Override
    public void run() {
        int i = 0;
        androidx.appcompat.widget.s_2 state = this.state;
        Activity activity = (Activity) state.f;
        int moveCount = 0;

        try {
            int[] arr = (int[]) state.g;
            int oldKdbGroupId = state.d_3;
            int len = arr.length;

            while (i < len) {
                KukanAct kukanAct = (KukanAct) state.i;
                int track = arr[i];
                KukanAct.debugLog("move:" + track);
                RecordStorage.copyRecords(track, RecordStorage.getKukanFile(activity, oldKdbGroupId),
                        RecordStorage.getKukanFile(activity, this.targetIndex));
                RecordStorage.copyRecordsWithoutRange(activity, track, oldKdbGroupId);
                GpsCache.deleteSpeedCache(activity, track, oldKdbGroupId);
                GpsCache.deleteKdCache(activity, track, oldKdbGroupId);
                GpsCache.deleteMsrCache(activity, track, oldKdbGroupId);
                GpsCache.deleteCityCache(activity, track, oldKdbGroupId);
                // Incremented before the abort check, so an aborted run still counts the track it
                // just finished.
                moveCount += 1;
                if (BackupUtils.isDialogDismissed(this.progress)) {
                    KukanAct.debugLog("Abort");
                    break;
                }
                kukanAct.runOnUiThread(new MoveProgressRunnable(this, moveCount, 0));
                i += 1;
            }
        } catch (NoSpaceException e) {
            KukanAct.showNoSpaceDialog(activity);
        } finally {
            // Runs even after an abort or NoSpaceException, so a run that stopped partway still
            // sets the pending flag.
            GoogleDriveBackupService.setFullSyncPending(activity, true);
            ((KukanAct) state.i).runOnUiThread(new MoveProgressRunnable(this, moveCount, 1));
        }

    }
}
