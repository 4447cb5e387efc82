/*
 * Turning the switch off is rejected. Turning it on shows a toast, unchecks switchPref and records
 * through SdCardManageAct that the external SD card is not in use, then accepts the change.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

// SdCardToggleChangeListener — toast; revert switch; disable.
public final class SdCardToggleChangeListener implements Preference.OnPreferenceChangeListener {
    public final SdCardManageAct.SettingsFragment owner;
    public final SwitchPreferenceCompat switchPref;
    public SdCardToggleChangeListener(SdCardManageAct.SettingsFragment owner, SwitchPreferenceCompat switchPref) { this.owner = owner; this.switchPref = switchPref; }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        boolean newVal = (boolean)v;
        if (!newVal) return false;
        Toast.makeText(owner.activity, R.string.scma_t_afterset, Toast.LENGTH_LONG).show();
        switchPref.setChecked(false);
        SdCardManageAct.setUsingExternalSd(owner.activity, false);
        // Returning true lets the switch that triggered this call become checked.
        return true;
    }
}
