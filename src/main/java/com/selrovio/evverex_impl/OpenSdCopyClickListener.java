/*
 * Starts SdCopyKitkatAct through the fragment's startActivity with no result expected, and always
 * reports the click as handled.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSdCopyClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenSdCopyClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.host.startActivity(new Intent(this.host.activity, SdCopyKitkatAct.class));
        return true;
    }
}
