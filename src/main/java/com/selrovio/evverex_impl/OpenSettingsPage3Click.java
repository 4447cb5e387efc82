/*
 * On a click, starts SettingAct through the owning fragment with p0 set to 3 in the intent extras,
 * then returns true to mark the click as consumed.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

// OpenSettingsPage3Click — opens settings page 3.
public final class OpenSettingsPage3Click implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public OpenSettingsPage3Click(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        owner.startActivity(new Intent(owner.activity, SettingAct.class).putExtra("p0", 3));
        return true;
    }
}
