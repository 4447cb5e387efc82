/*
 * Launches the helper through ExternalUtil.launchFlash using the host activity when the preference
 * is tapped, and always reports the click as handled.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.ExternalUtil;

public final class OpenHelperClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenHelperClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ExternalUtil.launchFlash(this.host.activity);
        return true;
    }
}
