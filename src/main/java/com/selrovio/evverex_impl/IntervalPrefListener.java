/*
 * Parses the new string value as an integer into RecordStorage.cachedFontSizeTitle and accepts it.
 * Non-numeric text throws NumberFormatException.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class IntervalPrefListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      RecordStorage.cachedFontSizeTitle = Integer.valueOf((String) newValue);
      return true;
    }

}
