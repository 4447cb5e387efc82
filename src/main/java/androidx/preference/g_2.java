/*
 * Handles dialog button clicks by id, casting the target to the type each case needs. The button
 * index is not read, so the action depends on id alone. Cases 1, 3, 8 and the default start work
 * that goes on after the click: a share chooser, a DriveRestoreThread behind a progress dialog, or
 * a CopyFileTask. The other cases change a setting, reshow a dialog or hand off to a
 * CancelDispatcher.
 */
package androidx.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCardManageAct;
import com.selrovio.evverex_impl.SdCopyKitkatAct;

import app.evverex.ui.BackupConfirmListener;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.CancelDispatcher;
import app.evverex.ui.CopyFileTask;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.DriveRestoreThread;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GoogleDriveSync;
import app.evverex.ui.MainMenuClickListener;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.SettingsDismissListener;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.WorkoutExportTask;

import java.io.File;

/**
 * Dialog button listeners, one per id: 1 offers the backup zip to share (Drive or any app);
 * 2 stops the Drive auto backup; 3 starts the Drive restore; 4/5/6 Cancel, the same as
 * CancelDispatcher 3/4/5; 7 keep editing the track settings; 8 moves the data to the SD card;
 * 9 starts the SD copy.
 */
public final class g_2 implements DialogInterface.OnClickListener {
    public final int id;
    public final Object target;

    public g_2(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.id) {
            case 1: {
                WorkoutExportTask task = (WorkoutExportTask) this.target;
                Activity act = (Activity) task.context;
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The zip MIME type lets the share chooser offer apps that take archives;
                // RecordStorage attaches the backup file itself.
                intent.setType("application/zip");
                RecordStorage.putFileExtra(act, intent, task.zipFile);
                ExternalUtil.startShareIntent(act, intent);
                return;
            }
            case 2: {
                BackupConfirmListener l = (BackupConfirmListener) this.target;
                // Only the Drive backup after each track is turned off; the dialog held by
                // BackupConfirmListener is then closed explicitly.
                GoogleDriveBackupService.setPostTrackEnabled(l.host, false);
                l.dialog.dismiss();
                Toast.makeText(l.host, R.string.fu_gdriveauto_off, Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                // As MainMenuClickListener 0, but DriveRestoreThread mode 0 lists the backups to restore.
                MainAct act = ((MainMenuClickListener) this.target).act;
                GoogleDriveSync gDrive = new GoogleDriveSync(act);
                // Without a signed-in account, syncInProgress is cleared and sign-in starts, but
                // no restore runs on this click, so the user picks restore again once signed in.
                if (!gDrive.isSignedIn()) {
                    GoogleDriveBackupService.syncInProgress = false;
                    GoogleDriveSync.startSignIn(act);
                } else {
                    // The progress dialog is shown first and then passed to the thread, so the
                    // thread owns closing it.
                    DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(act, act.getString(R.string.gdbs_progress));
                    progress.show();
                    new DriveRestoreThread(gDrive, act, progress, 0).start();
                }
                return;
            }
            // Ids 4 to 6 map to CancelDispatcher kinds 3 to 5, e.g. id 5 runs kind 4, so Cancel
            // and cancelling the dialog share one path.
            case 4:
                new CancelDispatcher(3, this.target).onCancel(dialog);
                return;
            case 5:
                new CancelDispatcher(4, this.target).onCancel(dialog);
                return;
            case 6:
                new CancelDispatcher(5, this.target).onCancel(dialog);
                return;
            case 7:
                // The edit dialog is shown again with the texts as the user left them.
                ((Dialog) ((SettingsDismissListener) this.target).thirdCheck).show();
                return;
            case 8: {
                Activity act = (Activity) this.target;
                // The copy runs from the record directory (getRecordDir with false) to the app's
                // folder path that SdCardManageAct gives, and CopyFileTask's execute starts it.
                new CopyFileTask(act, new File(TrackExporter.getRecordDir(act, false)), new File(SdCardManageAct.getEvverexDirPath(act))).execute();
                return;
            }
            // The default serves id 9 and any id not listed above; the target must then be an
            // SdCopyKitkatAct, or the cast throws.
            default: {
                SdCopyKitkatAct act = (SdCopyKitkatAct) this.target;
                // Both folders come already resolved from the activity, so no path is worked out
                // here.
                new CopyFileTask(act, act.evverexDir, act.sdAppDir).execute();
            }
        }
    }
}
