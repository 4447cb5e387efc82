/*
 * On any preference change, clears RecordStorage.cachedValueV and returns true, so the change is
 * accepted and saved.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;

public final class ClearSettingListener implements Preference.OnPreferenceChangeListener {


    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        RecordStorage.cachedValueV = null;
        return true;
    }

}
