/*
 * Copies the switch's new Boolean value into the static RecordStorage.cachedPopEnabled cache and
 * accepts every change by returning true.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

// BooleanOptionChangeListener — stores the new switch value in AccountStore.booleanOption.
public final class BooleanOptionChangeListener implements Preference.OnPreferenceChangeListener {
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        RecordStorage.cachedPopEnabled = (Boolean) v;
        return true;
    }
}
