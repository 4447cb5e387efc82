/*
 * Handles a click on a backup-related control by branching on a mode fixed at construction. One
 * branch dismisses the host dialog, turns Drive post-tracking on and starts sign-in. Another asks
 * for confirmation in a second dialog. The last two open the import dialog with different flags.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

public final class BackupConfirmListener implements View.OnClickListener {
  /**
   * The two-argument form fixes the mode at 3. No case label matches 3, so clicks take the default
   * branch.
   */
  public BackupConfirmListener(AlertDialog dialog, MainAct host) {
    this.mode = 3;
    this.dialog = dialog;
    this.host = host;
  }

  public BackupConfirmListener(MainAct host, AlertDialog dialog, int mode) {
    this.mode = mode;
    this.host = host;
    this.dialog = dialog;
  }
  
  public final int mode;
  public final MainAct host;
  public final AlertDialog dialog;
  
  @Override
  public final void onClick(View clickedView) {
    MainAct mainAct = this.host;
    switch (this.mode) {
      // This branch runs for mode 3 and for any value other than 0, 1 or 2; listing it first does
      // not change matching. The dialog is dismissed before sign-in starts.
      default:
        dialog.dismiss();
        GoogleDriveBackupService.setPostTrackEnabled(mainAct, true);
        GoogleDriveSync.startSignIn(mainAct);
        return;
      // The OK handler receives this listener, so the follow-up can reach the host and the dialog.
      // The Cancel handler is built without it.
      case 2:
        (new AlertDialog.Builder(mainAct))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_confirm)
                .setMessage(mainAct.getString(R.string.bux_gdstop_desc, "YamatabiLogger"))
                .setPositiveButton(R.string.dialog_ok, new androidx.preference.g_2(2, this))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(27))
                .show();
        return;
      // Modes 1 and 0 differ only in the second flag passed to showImportDialog and in the tag
      // given to the UiTask callback.
      case 1:
        UiTask importCallback = new UiTask(1, this);
        BackupUtils.showImportDialog(this.host, true, false, importCallback, false, null);
        return;
      // Mode 0 breaks out so that the call after the switch runs.
      case 0:
        break;
    } 
    UiTask callback = new UiTask(0, this);
    BackupUtils.showImportDialog(this.host, false, false, callback, false, null);
  }
}
