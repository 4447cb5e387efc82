/*
 * Runs after restore data is gathered: it dismisses the progress dialog and shows either a no-data
 * notice or a multi-choice list of track names. The choice dialog's listeners receive this
 * runnable, which carries the backup file, Drive service, track maps and date format they need.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import app.ui.ViewAdapter;

import com.google.api.services.drive.Drive;
import com.selrovio.evverex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RestoreDialogRunnable implements Runnable {
	public final LoadCallback restoreListener;
	public final GoogleDriveSync restoreCallback;
	public final Activity activity;
	public final ProgressDialog progressDialog;
	public final Map trackOrder;
	public final String[] trackNames;
	public final Map trackMap;
	public final int trackCount;
	public final File backupFile;
	public final List selectedFiles;
	public final Drive driveService;
	public final String backupName;
	public final SimpleDateFormat dateFormat;

	public RestoreDialogRunnable(GoogleDriveSync restoreCallback, Activity activity, DetachAwareProgressDialog progressDialog, TreeMap trackMap, int trackCount, String[] trackNames, ViewAdapter restoreListener, File backupFile, ArrayList selectedFiles, Drive driveService, String backupName, SimpleDateFormat dateFormat, LinkedHashMap trackOrder) {
		this.restoreCallback = restoreCallback;
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.trackMap = trackMap;
		this.trackCount = trackCount;
		this.trackNames = trackNames;
		this.restoreListener = restoreListener;
		this.backupFile = backupFile;
		this.selectedFiles = selectedFiles;
		this.driveService = driveService;
		this.backupName = backupName;
		this.dateFormat = dateFormat;
		this.trackOrder = trackOrder;
	}

	@Override
	public final void run() {
		// Stops before any dialog work when the activity is already finishing.
		if (this.activity.isFinishing()) {
			return;
		}

		BackupUtils.dismissSafely(this.progressDialog);

		AlertDialog.Builder builder;
		// With no restorable tracks, only an info dialog that quotes trackCount is shown.
		if (this.trackMap.isEmpty()) {
			builder = new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.bx_gd_restore_t).setMessage(this.activity.getString(R.string.gdu_restore_nodata, Integer.valueOf(this.trackCount))).setPositiveButton(R.string.dialog_close, new ClickHandler(6));
		} else {
			// The same set collects checked items through MultiChoiceListener and goes to the OK
			// handler, which reads the choices from it.
			HashSet selected = new HashSet();

			AlertDialog.Builder titleBuilder = new AlertDialog.Builder(this.activity).setTitle(R.string.gdu_restore_choice);
			MultiChoiceListener choiceListener = new MultiChoiceListener(1, selected);
			// A null checked array starts with no item checked. The cancel button and the cancel
			// listener both get this runnable.
			builder = titleBuilder.setMultiChoiceItems(this.trackNames, (boolean[])null, choiceListener).setPositiveButton(R.string.dialog_ok, new DialogClickListener4(3, this, selected)).setNegativeButton(R.string.dialog_cancel, new androidx.preference.g_2(6, this)).setOnCancelListener(new CancelDispatcher(5, this));
		}

		builder.show();
	}
}
