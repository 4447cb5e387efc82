/*
 * Acts when a settings dialog is dismissed. Mode 0 saves three Drive backup checkboxes into the
 * GDRVABK and GDRV preference files. Any other mode compares two edited texts with the values kept
 * in their tags and asks before discarding changes.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

import java.util.regex.Pattern;

public final class SettingsDismissListener implements DialogInterface.OnDismissListener {

	public final int mode;
	/**
	 * The field types depend on mode. In mode 0, source is a MainAct and the other three are
	 * CheckBoxes. Otherwise source and secondField are EditTexts and dialogContext is an Activity.
	 */
	public final KeyEvent.Callback source;
	public final TextView secondField;
	public final KeyEvent.Callback dialogContext;
	public final KeyEvent.Callback thirdCheck;

	public SettingsDismissListener(KeyEvent.Callback source, TextView secondField, KeyEvent.Callback dialogContext, KeyEvent.Callback thirdCheck, int mode) {
		this.mode = mode;
		this.source = source;
		this.secondField = secondField;
		this.dialogContext = dialogContext;
		this.thirdCheck = thirdCheck;
	}


	@Override
	public final void onDismiss(DialogInterface dialog) {
		KeyEvent.Callback dialogCtx = dialogContext;
		TextView field2 = secondField;
		KeyEvent.Callback src = source;
		switch (this.mode) {
			case 0:
				MainAct act = (MainAct) src;
				SharedPreferences gdr = GoogleDriveBackupService.getPrefs(act);
				boolean prevState = gdr.getBoolean("p6", false);
				CompoundButton check = (CheckBox) field2;
				// p6 is written to GDRVABK, and showDriveMessage("") is called, only when the
				// checkbox differs from the value read through getPrefs.
				if (prevState != check.isChecked()) {
					boolean isChecked = check.isChecked();
					String prefsName = "GDRVABK";

					SharedPreferences sp = act.getSharedPreferences(prefsName, 0);
					SharedPreferences.Editor e = sp.edit();
					e.putBoolean("p6", isChecked);
					e.apply();
					act.showDriveMessage("");
				}
				// p7 is written on every dismiss, whether or not it changed.
				boolean delChecked = ((CheckBox) dialogCtx).isChecked();
				String prefs2 = "GDRVABK";

				SharedPreferences sp = act.getSharedPreferences(prefs2, 0);
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean("p7", delChecked);
				e.apply();

				// Other preferences
				boolean dbexChecked = ((CheckBox) thirdCheck).isChecked();
				Pattern pattern = GoogleDriveSync.datPattern;
				String prefs = "GDRV";
				SharedPreferences sp2 = act.getSharedPreferences(prefs, 0);
				SharedPreferences.Editor e2 = sp2.edit();
				// p5 goes to the separate GDRV file, not GDRVABK.
				e2.putBoolean("p5", dbexChecked);
				e2.apply();
				break;
			default:
				EditText editText = (EditText)src;
				// The first text ignores newlines and tabs, while the second ignores only tabs. So
				// "abc\n" against tag "abc" counts as unchanged in the first field only.
				String textValue = editText.getText().toString()
						.replace("\n", "")
						.replace("\t", "");
				String tagStr = (String)editText.getTag();
				EditText editText2 = (EditText) field2;
				String textValue2 = editText2.getText().toString().replace("\t", "");
				String tagStr2 = (String)editText2.getTag();

				// Both fields unchanged means no prompt. A null tag never equals the text, so in
				// that case the prompt appears.
				if (textValue.equals(tagStr) && textValue2.equals(tagStr2))
					break;


				// Being not cancelable forces a choice. Discard goes to ClickHandler code 14, and
				// keeping goes to g_2 with code 7 and this listener.
				Activity context = (Activity)dialogCtx;
				new android.app.AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_confirm)
						.setMessage(R.string.dialog_discard_dt)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_discard, new ClickHandler(14))
						.setNegativeButton(R.string.dialog_not_discard, new androidx.preference.g_2(7, this))
						.show();
		}
	}
}
