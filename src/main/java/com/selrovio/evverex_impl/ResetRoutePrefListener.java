/*
 * On any change to the preference, sets RecordStorage.cachedAlarmMode to null and accepts the new
 * value.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class ResetRoutePrefListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      RecordStorage.cachedAlarmMode = null;
      return true;
    }

}
