/*
 * Runnable that carries out one UI step for a RestoreThread, using the thread's activity and
 * progress dialog, with the step chosen by kind.
 */
package app.evverex.ui;

import android.app.Activity;

import com.selrovio.evverex.R;

public final class DeferredAction implements Runnable {
   public final int kind;
   public final RestoreThread owner;

   public DeferredAction(RestoreThread owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Kind 0 shows the flx_prog text on the progress dialog. Kind 1 closes the dialog, then
      // opens the import dialog with fixed arguments. Any other kind only closes the dialog.
      switch(this.kind) {
      case 0: {
         RestoreThread restore = this.owner;
         Activity act = restore.activity;
         String imsg = act.getString(R.string.flx_prog);
         BackupUtils.showProgressOnUi(act, restore.progressDialog, imsg);
         return;
      }
      case 1: {
         RestoreThread restore = this.owner;
         BackupUtils.dismissSafely(restore.progressDialog);
         BackupUtils.showImportDialog(restore.activity, false, true, null, false, null);
         return;
      }
      default:
         BackupUtils.dismissSafely(this.owner.progressDialog);
         return;
      }

   }
}
