package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import util.FileUtils;

// SetFlagClickListener — calls FileUtils.scheduleGarbageCheck on click.
public final class SetFlagClickListener implements androidx.preference.m_2 {
    public final SettingAct.SettingFragment owner;
    public SetFlagClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    /**
     * Passes true to FileUtils.scheduleGarbageCheck on every click, and always returns true
     * whatever the scheduling does.
     */
    @Override public final boolean o(Preference p) {
        FileUtils.scheduleGarbageCheck(owner.activity, true); return true;
    }
}
