/*
 * Handles a button in a KukanAct range dialog. Every mode dismisses the dialog and passes the
 * range (index, endIndex) and two strings on. Mode 0 opens openGpxPsearch, mode 1 builds a
 * GpxShareRunnable for an external package, and any other mode calls openRcon.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.Date;

public final class KukanActionClickListener implements View.OnClickListener {

	public final int mode;
	public final KukanAct activity;
	public final AlertDialog dialog;
	public final int index;
	public final int endIndex;
	public final String text;
	public final String text2;

	/**
	 * This constructor fixes mode 2, which lands in the default branch and calls openRcon.
	 */
	public KukanActionClickListener(KukanAct act, AlertDialog dialog, int index, int endIndex, String text, String text2) {
		mode = 2;
		activity = act;
		this.dialog = dialog;
		this.index = index;
		this.endIndex = endIndex;
		this.text = text;
		this.text2 = text2;
	}
	
	/**
	 * The caller picks the mode, and the note is stored as text2.
	 */
	public KukanActionClickListener(KukanAct act, AlertDialog dialog, int index, int endIndex, String text, Date date, String note, int mode) {
		this.mode = mode;
		activity = act;
		this.dialog = dialog;
		this.index = index;
		this.endIndex = endIndex;
		this.text = text;
		text2 = note;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0:
				dialog.dismiss();
				ExternalUtil.openGpxPsearch(activity, index, endIndex, text, text2);
				break;
			case 1:
				dialog.dismiss();
				final KukanAct act = activity;
				String pkg = "com.selrovio.dmap_upload";

				// If the package is missing, the Google Play dialog is offered and the click ends.
				// A failed signature check also ends it, with no message.
				if (!ExternalUtil.isPackageInstalled(act, pkg)) {
					ExternalUtil.showGooglePlayDialog(act, pkg);
					break;
				}
				if (!ExternalUtil.hasValidSignature(act, pkg))
					break;
				final GpxShareRunnable run = new GpxShareRunnable(act, index, endIndex, text, text2);
				// With the signal on, the share runs at once. Otherwise a confirmation dialog
				// hands the same runnable to both buttons, with codes 0 and 1.
				boolean b = NetworkUtil.isSignalOn(act);
				if (b) {
					run.run();
				} else {
					AlertDialog.Builder build = new AlertDialog.Builder(act);
					build.setTitle(R.string.dialog_confirm);
					build.setMessage(R.string.eu_signalon);
					build.setIcon(android.R.drawable.ic_dialog_info);
					build.setPositiveButton(R.string.dialog_yes, new RunnableClickListener(run, 0));
					build.setNegativeButton(R.string.dialog_no, new RunnableClickListener(run, 1));
					build.show();
				}
				break;
			// Covers mode 2 and any value other than 0 or 1.
			default:
				dialog.dismiss();
				ExternalUtil.openRcon(activity, index, endIndex, text, text2);
		}
	}
}
