/*
 * Change listener that accepts any new value, so the preference saves it as usual.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class PrefAlwaysAcceptListener implements Preference.OnPreferenceChangeListener {
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    return true;
  }
}
