/*
 * Dialog cancel listener that raises the static GoogleDriveSync.cancelled flag.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.selrovio.evverex_impl.GoogleDriveBackupService;

public final class CancelFlagListener implements DialogInterface.OnCancelListener {
   public final int kind;

   public CancelFlagListener(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Kind 0 has no break and falls through, so every kind ends by setting
      // GoogleDriveSync.cancelled.
      switch(this.kind) {
      case 0:
         boolean debugLogging = GoogleDriveBackupService.debugLogging;
      default:
         GoogleDriveSync.cancelled = true;
      }
   }
}
