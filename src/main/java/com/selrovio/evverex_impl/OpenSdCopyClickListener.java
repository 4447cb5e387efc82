package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Starts SdCopyKitkatAct through host.U, with no extras. Always returns true.
 */
public final class OpenSdCopyClickListener implements androidx.preference.m_2 {

    public final SettingAct.SettingPrefsHolder host;

    public OpenSdCopyClickListener(SettingAct.SettingPrefsHolder settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean o(Preference preference) {
        this.host.U(new Intent(this.host.activity, SdCopyKitkatAct.class));
        return true;
    }
}
