/*
 * Clicking its preference launches SettingAct with extra p0 equal to 15, using the fragment's
 * activity as the intent context, and the listener reports the click as handled.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

// OpenSettingsPage15Click — opens settings page 15.
public final class OpenSettingsPage15Click implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public OpenSettingsPage15Click(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        owner.startActivity(new Intent(owner.activity, SettingAct.class).putExtra("p0", 15));
        return true;
    }
}
