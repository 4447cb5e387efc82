/*
 * When its preference is clicked, starts a new SettingAct from the owning fragment with the
 * integer extra p0 set to 13, and returns true so the click counts as handled.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

// OpenSettingsPage13Click — opens settings page 13.
public final class OpenSettingsPage13Click implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public OpenSettingsPage13Click(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        owner.startActivity(new Intent(owner.activity, SettingAct.class).putExtra("p0", 13));
        return true;
    }
}
