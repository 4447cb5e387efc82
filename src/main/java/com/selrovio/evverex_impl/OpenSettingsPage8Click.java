/*
 * A click opens another SettingAct with the integer extra p0 of 8, built with owner.activity as
 * context, and the method always returns true.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

// OpenSettingsPage8Click — opens settings page 8.
public final class OpenSettingsPage8Click implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public OpenSettingsPage8Click(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        owner.startActivity(new Intent(owner.activity, SettingAct.class).putExtra("p0", 8));
        return true;
    }
}
