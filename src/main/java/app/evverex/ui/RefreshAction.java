/*
 * Runnable that dismisses the owning DriveRestoreThread's progress dialog through
 * BackupUtils.dismissSafely; both mode branches do the same, so mode has no effect.
 */
package app.evverex.ui;

public final class RefreshAction implements Runnable {
    public final DriveRestoreThread owner;
    public final int mode;

    public RefreshAction(DriveRestoreThread i3_, int i) {
        owner = i3_;
        mode = i;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                BackupUtils.dismissSafely(owner.progress);
                break;
            default:
                BackupUtils.dismissSafely(owner.progress);
                break;
        }
    }
}
