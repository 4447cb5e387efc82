package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

// IntegerOptionPChangeListener — stores the new value in AccountStore.secondIntegerOption (Integer via String parse).
public final class IntegerOptionPChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * The value must be a decimal String such as "15"; otherwise NumberFormatException propagates.
     */
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        RecordStorage.cachedFontSizePosition = Integer.valueOf((String)v);
        return true;
    }
}
