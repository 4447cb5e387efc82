/*
 * Guards a switch preference so that it can be switched on only when an installed companion
 * package passes ExternalUtil's version check. Otherwise it shows a long toast and vetoes the
 * change.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import app.evverex.ui.ExternalUtil;

import com.selrovio.evverex.R;

/**
 * Turning the option off is always allowed. Turning it on needs com.selrovio.chizroid to pass the
 * version check.
 */
public final class ChizroidCheckChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingFragment host;

    public ChizroidCheckChangeListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        // Unboxing assumes the new value is a non-null Boolean, so the switch turning off is
        // accepted at once with no package check.
        if (!((Boolean) obj)) {
            return true;
        }
        if (ExternalUtil.isVersionAtLeast(607, this.host.activity, "com.selrovio.chizroid")) {
            return true;
        }
        Toast.makeText(this.host.activity, this.host.getString(R.string.sa_t_chizroidX, "6.7"), 1).show();
        // Returning false makes the preference keep its old value, so the switch stays off after
        // the toast.
        return false;
    }
}
