/*
 * Opens the autosave dialog with SettingAct.showAutosaveDialog on the fragment's activity when the
 * preference is clicked, and returns true to report the click as handled.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class OpenAutosaveListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingAct.showAutosaveDialog(settings.activity);
        return true;
    }

    public OpenAutosaveListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
