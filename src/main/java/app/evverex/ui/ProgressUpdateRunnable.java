/*
 * Posted by a DeleteTrackThread. Mode 0 updates the progress message with the count done and the
 * owner's value. Any other mode runs the finish path: it adds the count to the undo count when a
 * backup time exists, dismisses the progress dialog, clears the selection, reloads and redraws the
 * group list, updates the title, and then runs the listener's payload callback if present.
 */
package app.evverex.ui;

import android.app.ProgressDialog;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

public final class ProgressUpdateRunnable implements Runnable {
	public final int count;
	public final int mode;
	public final DeleteTrackThread owner;

	public ProgressUpdateRunnable(DeleteTrackThread owner, int count, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.count = count;
	}

	@Override
	public final void run() {
		int count = this.count;
		DeleteTrackThread owner = this.owner;
		switch (this.mode) {
		case 0: {
			((ProgressDialog)owner.context).setMessage(((KukanDialogListener)owner.handler).activity.getString(R.string.ka_batchedit_delete_d2, new Object[]{Integer.valueOf(count), Integer.valueOf(owner.value)}));
			return;
		}
		default: {
			if(count > 0) {
				if(BackupUtils.getBackupModifiedTime(((KukanDialogListener)owner.handler).activity) != null) {
					KukanAct.addUndoCount(((KukanDialogListener)owner.handler).activity, count);
				}
			}

			BackupUtils.dismissSafely((ProgressDialog)owner.context);

			KukanDialogListener listener = (KukanDialogListener)owner.handler;
			KukanAct kukan = listener.activity;
			kukan.selectingIndex = null;
			kukan.loadGroupList(kukan.currentGroupId, kukan.trackList, kukan.listView);
			kukan.refreshVisibleRows();
			listener.activity.updateTitle();

			// The payload runs last, after the list has been reloaded.
			Runnable callback = (Runnable)listener.payload;
			if(callback != null) {
				callback.run();
			}
			return;
		}
		}
	}
}
