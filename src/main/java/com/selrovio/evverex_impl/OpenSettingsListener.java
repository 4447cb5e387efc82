package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.m_2;

public final class OpenSettingsListener implements m_2 {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean o(Preference preference) {
        // Reopens SettingAct with the int extra "p0" set to 9. Returning true marks the click as
        // handled.
        settings.startSettingActivity(new Intent(settings.activity, SettingAct.class).putExtra("p0", 9));
        return true;
    }

    public OpenSettingsListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
