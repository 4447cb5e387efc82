/*
 * Copies the new Boolean value of a preference into RecordStorage.cachedFlagS and always accepts
 * the change.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class StoreFlagChangeListener implements Preference.OnPreferenceChangeListener {

    @Override

    public boolean onPreferenceChange(Preference preference, Object obj) {
        // The unchecked cast fails with ClassCastException if the value is not a Boolean.
        RecordStorage.cachedFlagS = (Boolean) obj;
        return true;
    }
}
