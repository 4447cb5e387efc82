/*
 * Handles a choice from the pause-timer list. Every entry except the last is a minutes label
 * ending in suffix; it is parsed, then GpsCache pauses, a toast appears, the widget status
 * refreshes and refresher runs. The last entry instead opens a text dialog for a custom value.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.WidgetService;

import java.text.SimpleDateFormat;

public final class PauseTimerClickListener implements DialogInterface.OnClickListener {

	public final String[] choices;

	public final String suffix;

	public final Activity activity;

	public final Task refresher;

	public final String defaultText;

	public final Runnable onDone;

	public PauseTimerClickListener(String[] minutesDisp, String suffix, Activity activity, Task refresher, String defaultText, PriorityRunnable onDone) {
		this.choices = minutesDisp;
		this.suffix = suffix;
		this.activity = activity;
		this.refresher = refresher;
		this.defaultText = defaultText;
		this.onDone = onDone;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int len = choices.length;
		Activity act = activity;
		// The last index is reserved for the custom-value entry.
		if (which < len - 1) {
			String str = choices[which];
			String sfx = suffix;
			// Drops the suffix by length. For example, "15 min" with suffix " min" gives "15" and
			// then 15. parseInt throws NumberFormatException if what remains is not an integer.
			String min = str.substring(0, str.length() - sfx.length());
			int minInt = Integer.parseInt(min);
			// Zero or negative minutes change nothing.
			if (minInt > 0) {
				GpsCache.pauseForMinutes(act, minInt);
				Toast.makeText(act, act.getString(R.string.ma_t_pause, minInt), Toast.LENGTH_LONG).show();

				Context ctx = act;
				SimpleDateFormat df = WidgetService.timeFormat;
				Intent intent = new Intent(ctx, WidgetService.class);
				// The UPDATE_STATUS action goes to WidgetService through startServiceCompat.
				intent.setAction("UPDATE_STATUS");
				WidgetService.startServiceCompat(ctx, intent);

				refresher.perform();
			}
		} else {
			// The flag is set before the custom dialog appears.
			GpsCache.pauseDialogOpen = true;

			EditText editText = new EditText(act);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setText(defaultText);

			// The dismiss listener is attached to the dialog returned by show(). The ok listener
			// gets code 4, this listener and the EditText prefilled with defaultText.
			new AlertDialog.Builder(act)
					.setTitle(R.string.ma_pausetimer)
					.setView(editText)
					.setMessage(R.string.gim_cust_dm)
					.setPositiveButton(R.string.dialog_ok, new app.evverex.ui.DialogClickListener4(4, this, editText))
					.setNegativeButton(R.string.dialog_cancel, new ClickHandler(9))
					.show()
					.setOnDismissListener(new app.evverex.ui.DismissListener(1, this));
		}
	}
}
