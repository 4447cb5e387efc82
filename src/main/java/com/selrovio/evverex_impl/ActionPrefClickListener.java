package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class ActionPrefClickListener implements androidx.preference.m_2 {
    public final SettingAct.SettingFragment host;

    public ActionPrefClickListener(SettingAct.SettingFragment host) {
        this.host = host;
    }


    @Override
    public boolean o(Preference preference) {

      // Shows the AGPS update dialog and always returns true.
      SettingAct.showAgpsUpdateDialog(host.activity);

      return true;
    }
}
