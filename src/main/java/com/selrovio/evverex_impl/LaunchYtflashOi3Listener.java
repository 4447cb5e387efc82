/*
 * Opens the main activity of an external package for a result and tags the launch with an extra.
 * SettingAct receives the result under request code 4.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Starts com.selrovio.ytflash with extra "oi" = "3".
 */
public final class LaunchYtflashOi3Listener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public LaunchYtflashOi3Listener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent launchIntent = new Intent("android.intent.action.MAIN");
        // The component is explicit, so an absent package raises ActivityNotFoundException, which
        // is not caught here.
        launchIntent.setClassName("com.selrovio.ytflash", "com.selrovio.ytflash.MainAct");
        launchIntent.putExtra("oi", "3");
        // Started from the activity, so the result goes to SettingAct.onActivityResult and not to
        // the fragment.
        this.host.activity.startActivityForResult(launchIntent, 4); // request code 4
        return true;
    }
}
