/*
 * Runs one dialog action chosen by actionId on any button click, ignoring which button was
 * pressed. The actions are importing, restoring in a background thread behind a progress dialog,
 * setting preference flags, closing the activity, opening storage management, copying record data
 * and opening a store page.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.SdCardManageAct;

public final class MenuActionListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final int actionId;

	public MenuActionListener(Activity activity, int actionId) {
		this.actionId = actionId;
		this.activity = activity;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
		switch(actionId) {
		case 0:
			BackupUtils.showImportDialog(this.activity, false, true, null, false, null);
			return;
		case 1: {
			BackupUtils.migrateBackupPrefs(activity);

			DetachAwareProgressDialog d = BackupUtils.createProgressDialog(activity, activity.getString(R.string.gdi_prog_3));
			d.show();

			// The progress dialog is shown before the thread starts and is handed to it; this case
			// and the default case differ only in the message and the last argument, 0 or 1.
			RestoreThread se = new RestoreThread(activity, d, 0);
			se.start();
			}
			return;
		case 2:{
			BackupUtils.saveSysFlag(activity, true);
			}
			return;
		case 3:
			if (activity != null) activity.finish();
			return;
		case 4:
			activity.startActivity(new Intent(activity, SdCardManageAct.class));
			return;
		case 5: {
			String SENS_DIRNAME = SdCardManageAct.appDataRelPath;
			String oldPath = RecordStorage.getDataDir(activity);
			String newPath = TrackExporter.getRecordDir(activity, false);

			// The copy runs only when the data directory differs from the record directory, so
			// picking the same location does nothing.
			if (!oldPath.equals(newPath)) {
				DetachAwareProgressDialog d = BackupUtils.createProgressDialog(activity,
						activity.getString(R.string.gdbs_progress));
				d.show();

				CopyTask ct = new CopyTask(oldPath, newPath, activity, d);
				ct.start();
			}
			}
			return;
		case 6:
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.kddilabs.n2tts")));
            return;
        case 7: {
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences("sysU", android.content.Context.MODE_PRIVATE).edit();
            editor.putBoolean("p1", true);
            // commit writes the flag synchronously on the calling thread.
            editor.commit();}
        	return;
		default : {
			DetachAwareProgressDialog d = BackupUtils.createProgressDialog(activity,
					activity.getString(R.string.kmi_downprog1));
			d.show();

			RestoreThread se = new RestoreThread(activity, d, 1);
			se.start();
			}
			return;
		}
    }
}
