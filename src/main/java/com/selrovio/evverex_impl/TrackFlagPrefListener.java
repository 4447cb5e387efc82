/*
 * Copies the preference's new Boolean into RecordStorage.notifyEnabledCache and accepts it.
 * newValue must be a Boolean.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class TrackFlagPrefListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      RecordStorage.notifyEnabledCache = (Boolean) newValue;
      return true;
    }

}
