/*
 * Each change clears RecordStorage.cachedSignalEnabled and enables or disables skipSleepPref, if
 * present, to match the new value. Turning the switch on without READ_PHONE_STATE granted asks for
 * that permission with a rationale string and request code 103 instead of accepting the change.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.Manifest;

import com.selrovio.evverex.R;

import app.evverex.ui.TrackExporter;
import app.evverex.ui.RecordStorage;
import androidx.core.content.ContextCompat;

// PhoneStatePermissionChangeListener — clears the cached state, syncs the dependent pref and asks for the phone-state permission when enabled.
public final class PhoneStatePermissionChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment owner;
    public PhoneStatePermissionChangeListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        RecordStorage.cachedSignalEnabled = null;
        if (owner.skipSleepPref != null) { owner.skipSleepPref.setEnabled((Boolean)v); }
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the permission is still missing.
        if ((Boolean)v && ContextCompat.checkSelfPermission(owner.activity, Manifest.permission.READ_PHONE_STATE) != 0) {
            TrackExporter.requestPermissionsWithRationale(owner.activity, new String[]{Manifest.permission.READ_PHONE_STATE}, owner.getString(R.string.sa_rp_phonestate), 103);
            // Returning false leaves the switch off; only turning it off or an already granted
            // permission lets the change stand.
            return false;
        }
        return true;
    }
}
