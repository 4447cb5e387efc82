/*
 * On click, saves the sys flag as false through BackupUtils, then resets the stored preferences
 * through RecordStorage, both against the owning activity, and reports the click as handled.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;

// ResetPreferencesClickListener — clear sys flag + preferences.
public final class ResetPreferencesClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public ResetPreferencesClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        BackupUtils.saveSysFlag(owner.activity, false);
        RecordStorage.resetPreferences(owner.activity);
        return true;
    }
}
