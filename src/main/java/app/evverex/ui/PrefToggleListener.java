/*
 * Saves a switch's state to default shared preferences. Mode 0 uses key PATWET and any other mode
 * uses PUREAL, and each write happens only when the stored value differs from the new state.
 */
package app.evverex.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final int mode;

	public final MainAct activity;

	public PrefToggleListener(MainAct act, int mode) {
		this.mode = mode;
		activity = act;
	}

	@Override
	public final void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		MainAct act = activity;
		switch (mode) {
			case 0:
				boolean enabled = PreferenceManager.getDefaultSharedPreferences(act.mainActivity).getBoolean("PATWET", false);
				// A missing key reads as false, so unchecking with no stored entry writes nothing.
				if (enabled != isChecked) {
					PreferenceManager.getDefaultSharedPreferences(act.mainActivity)
							.edit()
							.putBoolean("PATWET", isChecked)
							.apply();
					// When PATWET turns on and getSnsState returns a name, a short toast shows
					// that name.
					if (isChecked) {
						String appName = ExternalUtil.getSnsState(act.mainActivity);
						if (appName!=null) {
							String msg = act.getString(R.string.ma_t_snson, appName);
							Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
				boolean isReg = PreferenceManager.getDefaultSharedPreferences(act.mainActivity).getBoolean("PUREAL", false);
				if (isReg!=isChecked) {
					PreferenceManager.getDefaultSharedPreferences(act.mainActivity)
							.edit()
							.putBoolean("PUREAL", isChecked)
							.apply();
				}
		}
	}
}
