package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingPage17Listener implements androidx.preference.m_2 {

    public final SettingAct.SettingPrefsHolder host;

    public OpenSettingPage17Listener(SettingAct.SettingPrefsHolder settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean o(Preference preference) {
        this.host.U(new Intent(this.host.activity, SettingAct.class).putExtra("p0", 17));
        return true;
    }
}
