/*
 * Runs off the UI thread to ask the backup task whether a Drive backup exists, then decides what
 * to post back. A null answer ends the thread with nothing posted. When a backup exists, neither
 * p1 nor p2 is set and there are no local track changes, it posts UiTask 5 only if showResult is
 * set. Every other case, including no backup, posts DispatchTask 9 with the answer.
 */
package app.evverex.ui;

import android.app.Activity;

import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

import tasks.DispatchTask;

/**
 * Checks the Drive backup state and hands the result to the UI thread.
 */
public final class SyncCheckThread extends Thread {

    public final GoogleDriveSync backupTask;
    public final MainAct activity;
    public final boolean showResult;
    public final boolean forceSync;

    public SyncCheckThread(GoogleDriveSync backupTask, MainAct activity,
                    boolean showResult, boolean forceSync) {
        this.backupTask = backupTask;
        this.activity = activity;
        this.showResult = showResult;
        this.forceSync = forceSync;
    }

    @Override
    public void run() {
        Boolean hasBackup = backupTask.hasRemoteBackup();
        if (hasBackup == null) return;

        boolean backupFound = hasBackup;
        Activity act = activity;
        // Nothing to do when a backup exists and there are no pending flags or local changes
        if (backupFound && !GoogleDriveBackupService.getPrefs(act).getBoolean("p2", false)
                && !GoogleDriveBackupService.getPrefs(act).getBoolean("p1", false)
                && GoogleDriveBackupService.getLocalTrackChanges(act).isEmpty()) {
            GoogleDriveBackupService.logDebug("NoLocalChange");
            if (showResult) {
                act.runOnUiThread(new UiTask(5, this));
            }
            return;
        }

        final Boolean resultForUi = hasBackup;
        act.runOnUiThread(new DispatchTask(9, this, resultForUi));
    }
}
