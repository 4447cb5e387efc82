/*
 * Calls GpsCache.deleteAllCaches for the host fragment's activity on any change to the preference,
 * then accepts the new value.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.GpsCache;

public final class KukanRefreshPrefListener implements Preference.OnPreferenceChangeListener {
    public final KukanSettingAct.SettingsFragment host;

    public KukanRefreshPrefListener(KukanSettingAct.SettingsFragment host) {
        this.host = host;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Runs before the value is saved, because the preference persists it only after this
      // listener returns true.
      GpsCache.deleteAllCaches(host.orgActivity);
      return true;
    }

}
