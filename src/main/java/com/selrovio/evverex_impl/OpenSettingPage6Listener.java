/*
 * Opens another SettingAct instance on a chosen page. The page number goes in the int extra "p0",
 * which here is 6.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenSettingPage6Listener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenSettingPage6Listener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // putExtra receives an int, so the receiving side must read "p0" with getIntExtra.
        this.host.startActivity(new Intent(this.host.activity, SettingAct.class).putExtra("p0", 6));
        return true;
    }
}
