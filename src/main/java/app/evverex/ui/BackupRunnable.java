/*
 * Runs GoogleDriveBackupService.startSync on whatever thread executes it, passing the activity and
 * the two flags fixed at construction. Any exception from the sync is dropped, unless
 * MainAct.debug is set, in which case it is rethrown wrapped in a RuntimeException.
 */
package app.evverex.ui;

import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

public final class BackupRunnable implements Runnable {
    public final MainAct activity;
    public final boolean isManualBackup;
    public final boolean showProgress;

    public BackupRunnable(MainAct activity, boolean isManualBackup, boolean showProgress) {
        this.activity = activity;
        this.isManualBackup = isManualBackup;
        this.showProgress = showProgress;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainAct mainAct = this.activity;
        boolean isManualBackup = this.isManualBackup;
        boolean showProgress = this.showProgress;
        try {
            GoogleDriveBackupService.startSync(mainAct, isManualBackup, showProgress);
        } catch (Exception e) {
            if (MainAct.debug) {
                throw new RuntimeException(e);
            }
        }
    }
}
