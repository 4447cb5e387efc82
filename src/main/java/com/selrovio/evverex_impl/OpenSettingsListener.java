/*
 * Starts a new SettingAct from the fragment when the preference is clicked and reports the click
 * as handled.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingsListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The extra p0 is put as the int 9, so a reader must fetch it with getIntExtra.
        settings.startActivity(new Intent(settings.activity, SettingAct.class).putExtra("p0", 9));
        return true;
    }

    public OpenSettingsListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
