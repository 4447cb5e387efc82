package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

// IntegerOptionChangeListener — stores the new value in AccountStore.integerOption (Integer via String parse).
public final class IntegerOptionChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * The value must be a decimal String such as "15"; otherwise NumberFormatException propagates.
     */
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        RecordStorage.cachedFontSizeDesc = Integer.valueOf((String)v);
        return true;
    }
}
