/*
 * Handles a button press in the Drive load dialog. The owning GdriveLoadDialogRunnable supplies
 * the activity, the backupExists flag, the account name and the callback, and kind picks the
 * branch that runs.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrovio.evverex_impl.GoogleDriveBackupService;

/**
 * Handles button clicks in GdriveLoadDialogRunnable dialogs.
 *
 * kind 0: cancel (notifies the callback)
 * kind 1: ok (run sync, or store the account and start the backup service)
 */
public final class DriveBackupClickListener implements DialogInterface.OnClickListener {

	public final int kind;
	public final GdriveLoadDialogRunnable owner;

	public DriveBackupClickListener(GdriveLoadDialogRunnable owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only kind 0 is the cancel branch. Any other kind, not just 1, falls through to the ok
		// branch.
		switch (kind) {
			case 0: // cancel
				owner.callback.onCleared();
				return;
			default: // ok
				GdriveLoadDialogRunnable o = owner;
				if (o.backupExists) {
					GoogleDriveBackupService.runManualSync(o.activity);
				} else {
					// When no backup exists, the account name is saved under key p9 in the Drive
					// backup prefs before anything else starts.
					SharedPreferences sp = GoogleDriveBackupService.getPrefs(o.activity);
					SharedPreferences.Editor e = sp.edit();
					e.putString("p9", o.accountName);
					e.apply();

					// The backup service and its progress dialog start only when
					// ensureNotificationsEnabled(activity, 108) returns false. When it returns
					// true, the branch ends after saving p9.
					if (!TrackExporter.ensureNotificationsEnabled(o.activity, 108)) {
						Intent intent = new Intent(o.activity, GoogleDriveBackupService.class);
						intent.putExtra("ip0", 4);
						o.activity.startService(intent);

						o.activity.driveDialog = GoogleDriveBackupService.showProgressDialog(o.activity);
					}

				}
		}
	}
}
