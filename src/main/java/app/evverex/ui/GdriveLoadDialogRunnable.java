/*
 * Shows the Google Drive load confirmation dialog when run, typically posted to the UI thread. It
 * holds the activity, message, backup flag, account name and callback, which its
 * DriveBackupClickListener buttons read back through this object.
 */
package app.evverex.ui;

import android.app.AlertDialog;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

public final class GdriveLoadDialogRunnable implements Runnable {

	public final MainAct activity;

	public final String message;

	public final boolean backupExists;

	public final String accountName;

	public final LoadCallback callback;

	public GdriveLoadDialogRunnable(MainAct activity, String message, boolean backupExists, String accountName, LoadCallback callback) {
		this.activity = activity;
		this.message = message;
		this.backupExists = backupExists;
		this.accountName = accountName;
		this.callback = callback;
	}

	@Override
	public final void run() {
		MainAct act = activity;
		// Showing a dialog on a finishing activity can throw a window error, so nothing is shown
		// in that case.
		if (act.isFinishing())
			return;
		AlertDialog.Builder b = new AlertDialog.Builder(act);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.gdi_load_dt);


		String msg = message;
		b.setMessage(msg);
		// The ok listener gets kind 1 and cancel gets kind 0. A back-press cancel goes to
		// CancelDispatcher with code 2 instead of either button.
		b.setPositiveButton(R.string.dialog_ok, new DriveBackupClickListener(this, 1));
		b.setNegativeButton(R.string.dialog_cancel, new DriveBackupClickListener(this, 0));
		b.setOnCancelListener(new CancelDispatcher(2, this));
		b.show();
	}
}
