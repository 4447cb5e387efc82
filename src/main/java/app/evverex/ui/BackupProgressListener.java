/*
 * Turns backup progress numbers into text and pushes each update twice through
 * GoogleDriveBackupService: once as the backup task's progress text via updateProgress, and once
 * as a broadcast. setProgress picks its wording by kind. update puts the gdi_prog_3 string in
 * front of the count and the caller's message, and passes true as the fourth updateProgress
 * argument where setProgress passes false.
 */
package app.evverex.ui;

import android.content.Context;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;

/**
 * Forwards backup progress to {@link GoogleDriveBackupService} as a progress text and a broadcast.
 */
public final class BackupProgressListener implements ValueAcceptor {

    public final int kind;
    public final Context context;
    public final GoogleDriveSync backupTask;

    public BackupProgressListener(Context context, GoogleDriveSync backupTask, int kind) {
        this.kind = kind; this.context = context; this.backupTask = backupTask;
    }

    /**
     * Kind 1 uses the sending text for the progress line but the separate progress text for the
     * broadcast; any other kind sends the same syncing text to both. For rate 40, each string ends
     * in "40%".
     */
    public void setProgress(int rate) {
        switch (kind) {
            case 1: {
                final Context ctx = context;
                final String message = ctx.getString(R.string.gdbs_sending) + rate + "%";
                GoogleDriveBackupService.updateProgress(ctx, backupTask, message, false, false);
                GoogleDriveBackupService.sendUpdateBroadcast(ctx, ctx.getString(R.string.gdbs_progress) + rate + "%");
                break;
            }
            default: {
                final Context ctx2 = context;
                final String message = ctx2.getString(R.string.gdbs_syncing) + rate + "%";
                GoogleDriveBackupService.updateProgress(ctx2, backupTask, message, false, false);
                GoogleDriveBackupService.sendUpdateBroadcast(ctx2, message);
                break;
            }
        }
    }

    @Override
    public boolean update(String msg, int count) {
        final Context ctx = context;
        final String message = ctx.getString(R.string.gdi_prog_3) + count + "% " + msg;
        GoogleDriveBackupService.updateProgress(ctx, backupTask, message, true, false);
        final String broadcastMsg = ctx.getString(R.string.gdi_prog_3) + count + "% " + msg;
        GoogleDriveBackupService.sendUpdateBroadcast(ctx, broadcastMsg);
        return true;
    }
}
