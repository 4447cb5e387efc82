/*
 * OK handler of the confirmation dialog that NetworkLocationPrefListener shows. It turns the
 * switch on, then records the setting in both the RecordStorage cache and the ENLOC key of the
 * default shared preferences.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.evverex.ui.RecordStorage;

public final class LocationConfirmClickListener implements android.content.DialogInterface.OnClickListener {
  public final NetworkLocationPrefListener parent;

  public LocationConfirmClickListener(NetworkLocationPrefListener parent){
    this.parent = parent;
  }


	@Override
    public void onClick(DialogInterface dialog, int which) {

	    // The change listener returned false when it opened the dialog, so the switch did not turn
	    // on by itself. It has to be set here.
	    parent.switchPref.setChecked(true);

	    // 携帯の基地局ロケーションをオン
	    SettingAct activity = parent.host.activity;
	    RecordStorage.cachedLocationEnabled = Boolean.TRUE;
	    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
	    ed.putBoolean("ENLOC", true);
	    // apply writes to disk in the background, while cachedLocationEnabled above already holds
	    // the new value for readers in this process.
	    ed.apply();

	}

}
