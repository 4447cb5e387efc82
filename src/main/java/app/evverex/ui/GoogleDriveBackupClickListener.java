/*
 * Handles dialog buttons for Google Drive backup on MainAct. Kind 0 starts a sync. Kind 1 starts
 * GoogleDriveBackupService with ip0 set to 2 and shows its progress dialog. Any other kind
 * triggers menu action 9 on the activity.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

public final class GoogleDriveBackupClickListener implements DialogInterface.OnClickListener {
    public final MainAct mainAct;
    public final int kind;

    public GoogleDriveBackupClickListener(MainAct act, int kind) {
        this.kind = kind;
        this.mainAct = act;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        MainAct a;
        switch (kind) {
            case 0:
                // The static syncInProgress flag blocks a second sync while one runs; a click
                // during a sync does nothing at all.
                if (!GoogleDriveBackupService.syncInProgress) {
                    GoogleDriveBackupService.syncInProgress=true;

                    Toast.makeText(mainAct, mainAct.getString(R.string.gdi_prog_1)
                                    + "\n" + mainAct.getString(R.string.gdu_t_pleasewait)
                            ,Toast.LENGTH_LONG)
                            .show();
                    GoogleDriveSync gSync = new GoogleDriveSync(mainAct);

                    // When not signed in, the flag is cleared at once so a later tap can retry,
                    // and the sign-in flow starts instead of the sync.
                    if (!gSync.isSignedIn()) {
                        GoogleDriveBackupService.syncInProgress = false;
                        GoogleDriveSync.startSignIn(mainAct);

                    } else {
                        // When signed in, the work goes to ProgressHolder kind 1 with this
                        // listener and the sync object, and the flag stays set here.
                        ProgressHolder pYlg2g = new ProgressHolder(1, this, gSync);
                        pYlg2g.start();
                    }
                }

                break;

            case 1:
                a = mainAct;
                {
                    Intent intent = new Intent(a, GoogleDriveBackupService.class);
                    intent.putExtra("ip0",2);
                    a.startService(intent);
                    // The returned progress dialog is kept in the activity's driveDialog field.
                    a.driveDialog= GoogleDriveBackupService.showProgressDialog(a);
                }

                break;

            default:
                mainAct.onMenuAction(9);
        }
    }
}
