/*
 * Opens another SettingAct on page 16, passed as int extra "p0". The call is made for a result, so
 * the current SettingAct gets it back.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingPage16ForResultListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenSettingPage16ForResultListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Started from the activity, so request code 6 arrives in SettingAct.onActivityResult and
        // not in the fragment.
        this.host.activity.startActivityForResult(new Intent(this.host.activity, SettingAct.class).putExtra("p0", 16), 6);
        return true;
    }
}
