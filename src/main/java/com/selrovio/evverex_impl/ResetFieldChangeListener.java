/*
 * Blocks a preference change while RecordStorage.isRunFlag1Set is true. Otherwise it accepts the
 * change and clears a cached value in RecordStorage.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;

public final class ResetFieldChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingFragment host;

    public ResetFieldChangeListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        if (RecordStorage.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            // False keeps the old value after the short toast.
            return false;
        }
        // The cache is cleared to null instead of holding the new value, unlike the Store
        // listeners, which copy the Boolean in.
        RecordStorage.cachedFlagF = null;
        return true;
    }
}
