/*
 * Runs as the success callback of the fused-location test connection. It enables the option in the
 * cache, in default shared preferences and on screen.
 */
package com.selrovio.evverex_impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.evverex.ui.RecordStorage;

public final class LocationEnabledRunnable implements Runnable {

    public final FusedLocationToggleChangeListener owner;

    public LocationEnabledRunnable(FusedLocationToggleChangeListener changeListener) {
        this.owner = changeListener;
    }

    @Override
    public void run() {
        SettingAct settingAct = this.owner.host.activity;
        // The static cache is set first, so readers of cachedFlagT see true before the
        // asynchronous apply() finishes writing "UFLOC".
        RecordStorage.cachedFlagT = Boolean.TRUE;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(settingAct).edit();
        edit.putBoolean("UFLOC", true);
        edit.apply();
        // Checking the switch in code completes the change that FusedLocationToggleChangeListener
        // vetoed while waiting for the connection.
        this.owner.switchPref.setChecked(true);
    }
}
