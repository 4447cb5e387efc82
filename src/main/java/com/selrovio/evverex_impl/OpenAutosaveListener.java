package com.selrovio.evverex_impl;

import androidx.preference.Preference;
import androidx.preference.m_2;

public final class OpenAutosaveListener implements m_2 {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean o(Preference preference) {
        // Shows the autosave dialog over the settings activity and marks the click as handled.
        SettingAct.showAutosaveDialog(settings.activity);
        return true;
    }

    public OpenAutosaveListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
