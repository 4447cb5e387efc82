/*
 * Consumes a click by having the host fragment start a new SettingAct with extra p0 set to 4.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingPrefClickListener implements Preference.OnPreferenceClickListener {
  public final SettingAct.SettingFragment host;

  public OpenSettingPrefClickListener(SettingAct.SettingFragment host){
    this.host = host;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
	  SettingAct act = host.activity;
      Intent it = new Intent(act, SettingAct.class);
      it.putExtra("p0", 4);
      host.startActivity(it);

      return true;
  }
}
