/*
 * Consumes a click on its preference by calling SettingAct.showAgpsUpdateDialog with the host
 * fragment's activity.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class ActionPrefClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment host;

    public ActionPrefClickListener(SettingAct.SettingFragment host) {
        this.host = host;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

      SettingAct.showAgpsUpdateDialog(host.activity);

      return true;
    }
}
