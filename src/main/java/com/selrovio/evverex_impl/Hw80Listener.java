package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.RecordStorage;

// Hw80Listener — shows the HUAWEI power and doze instructions from the settings entry.
public final class Hw80Listener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public Hw80Listener(SettingAct.SettingFragment owner) { this.owner = owner; }
    /**
     * Clears the "never" choice first, since the dialog skips itself after "never" once the app is
     * exempt from battery optimisation, and a tap on the entry asks for it.
     */
    @Override public final boolean onPreferenceClick(Preference p) {
        BackupUtils.saveSysFlag(owner.activity, false);
        RecordStorage.showHuaweiBatteryWarning(owner.activity);
        return true;
    }
}
