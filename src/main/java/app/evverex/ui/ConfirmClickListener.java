/*
 * Dialog button handler for a MabikiOptionDialog. Both modes read the dialog's view input, mark
 * the owner cancelled, dismiss the dialog and post a follow-up to the owner's handler. They differ
 * only in the confirmed flag (true for mode 0) and the posted code, 19 or 20.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.view.View;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final View view;
	public final MabikiOptionDialog host;

	public ConfirmClickListener(MabikiOptionDialog host, View view, int mode) {
		this.mode = mode;
		this.host = host;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MabikiOptionDialog owner = this.host;
		switch (this.mode) {
			case 0: {
				// Nothing happens, and the dialog stays open, while the owner's remain is below 3.
				if (owner.remain >= 3) {
					View view = this.view;
					MabikiOptionDialog.readDialogInput(owner, view);
					owner.cancelled = true;
					owner.confirmed = true;
					dialog.dismiss();
					owner.handler.post(new androidx.activity.e_2(19, this));
				}
				return;
			}
			default: {
				if (owner.remain >= 3) {
					View view2 = this.view;
					MabikiOptionDialog.readDialogInput(owner, view2);
					owner.cancelled = true;
					owner.confirmed = false;
					dialog.dismiss();
					owner.handler.post(new androidx.activity.e_2(20, this));
				}
				return;
			}
		}
	}
}
