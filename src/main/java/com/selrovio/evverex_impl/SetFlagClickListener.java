/*
 * On click, passes the owning activity and true to FileUtil.scheduleGarbageCheck, then returns
 * true so the click counts as handled.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.FileUtil;

// SetFlagClickListener — calls FileUtils.scheduleGarbageCheck on click.
public final class SetFlagClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public SetFlagClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        FileUtil.scheduleGarbageCheck(owner.activity, true); return true;
    }
}
