/*
 * Vetoes a preference change while RecordStorage.isRunFlag1Set is true for the activity and shows
 * the sa_t_cantlogging toast. Otherwise it accepts the change.
 */
package com.selrovio.evverex_impl;

import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;

public final class LoggingBlockListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        if (!RecordStorage.isRunFlag1Set(settings.activity)) {
            return true;
        }
        // A duration of 0 equals Toast.LENGTH_SHORT. Returning false keeps the old value stored.
        Toast.makeText(settings.activity, R.string.sa_t_cantlogging, 0).show();
        return false;
    }

    public LoggingBlockListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
