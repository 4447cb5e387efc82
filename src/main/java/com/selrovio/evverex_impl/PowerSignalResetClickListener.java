/*
 * Dialog button handler that switches the sleep-skip option off in three places: the on-screen
 * preference, default shared preferences and RecordStorage's cached flag.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.evverex.ui.RecordStorage;

public final class PowerSignalResetClickListener implements DialogInterface.OnClickListener {

    public final SkipSleepPreferenceListener holder;

    public PowerSignalResetClickListener(SkipSleepPreferenceListener skipSleepPreferenceListener) {
        this.holder = skipSleepPreferenceListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The switch is unchecked in code, so no change listener vetoes this.
        this.holder.settings.skipSleepPref.setChecked(false);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.holder.settings.activity).edit();
        edit.putBoolean("PSIGNALSLE2", false);
        edit.apply();
        // The static cache is set alongside the "PSIGNALSLE2" write, so readers see false without
        // waiting for apply() to reach disk.
        RecordStorage.cachedFlagH = Boolean.FALSE;
    }
}
