package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import util.AccountStore;
import util.AppUtil;

// ResetPreferencesClickListener — clear sys flag + preferences.
public final class ResetPreferencesClickListener implements androidx.preference.m_2 {
    public final SettingAct.SettingFragment owner;
    public ResetPreferencesClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean o(Preference p) {
        // The sys flag is cleared before the preferences are reset, on every click.
        AppUtil.saveSysFlag(owner.activity, false);
        AccountStore.resetPreferences(owner.activity);
        return true;
    }
}
