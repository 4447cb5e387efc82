package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingPrefClickListener implements androidx.preference.m_2 {
  public final SettingAct.SettingFragment host;

  public OpenSettingPrefClickListener(SettingAct.SettingFragment host){
    this.host = host;
  }

  @Override
  public boolean o(Preference preference) {
	  SettingAct act = host.activity;
      Intent it = new Intent(act, SettingAct.class);
      // Opens another SettingAct with extra p0 set to 4. Always returns true.
      it.putExtra("p0", 4);
      host.U(it);

      return true;
  }
}
