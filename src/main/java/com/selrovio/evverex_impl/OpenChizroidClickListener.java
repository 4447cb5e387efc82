/*
 * Opens a companion app's screen when the preference is tapped. If opening fails, it offers that
 * package in a Google Play dialog instead.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpsCache;

public final class OpenChizroidClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenChizroidClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Any Exception from openArrivalAlarm falls through to the Play dialog, and the click
        // counts as handled either way.
        try {
            GpsCache.openArrivalAlarm(this.host.activity);
            return true;
        } catch (Exception e) {
            ExternalUtil.showGooglePlayDialog(this.host.activity, "com.selrovio.chizroid");
            return true;
        }
    }
}
