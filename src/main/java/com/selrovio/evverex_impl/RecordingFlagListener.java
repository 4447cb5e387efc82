/*
 * Stores each new boolean value in RecordStorage.cachedFlagI and accepts the change. A value that
 * is not a Boolean fails the cast.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class RecordingFlagListener implements Preference.OnPreferenceChangeListener {


    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        RecordStorage.cachedFlagI = (Boolean) obj;
        return true;
    }

}
