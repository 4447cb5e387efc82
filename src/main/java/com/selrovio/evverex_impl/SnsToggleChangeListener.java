/*
 * Accepts every change of the switch. When the switch is turned on, it reads a state string from
 * ExternalUtil.getSnsState and, if one comes back, shows it in a short toast through ma_t_snson;
 * turning off or a null state shows nothing.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.ExternalUtil;

// SnsToggleChangeListener — toast sns state after enabling.
public final class SnsToggleChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment owner;
    public SnsToggleChangeListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        if ((Boolean)v) {
            String state = ExternalUtil.getSnsState(owner.activity);
            if (state != null) {
                Toast.makeText(owner.activity, owner.getString(R.string.ma_t_snson, state), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
}
