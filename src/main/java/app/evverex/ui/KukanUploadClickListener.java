/*
 * Handles a click in a KukanAct dialog. It dismisses the dialog and passes the stored range, name,
 * date and note to ExternalUtil.launchChizroid.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.evverex_impl.KukanAct;

import java.util.Date;

public final class KukanUploadClickListener implements View.OnClickListener {

	public final KukanAct activity;
	public final AlertDialog dialog;
	public final int rangeStart;
	public final int rangeEnd;
	public final String name;
	public final Date date;
	public final String note;

	public KukanUploadClickListener(KukanAct act, AlertDialog dialog, int i1, int i2, String s, Date date, String s1) {
		activity = act;
		this.dialog = dialog;
		rangeStart = i1;
		rangeEnd = i2;
		name = s;
		this.date = date;
		note = s1;
	}

	@Override
	public final void onClick(View v) {
		// The dialog is dismissed first, so it closes before launchChizroid runs.
		dialog.dismiss();
		ExternalUtil.launchChizroid(activity, rangeStart, rangeEnd, name, date, note);
	}
}
