/*
 * Puts a confirmation dialog in front of turning on an SD card switch. Turning it off is rejected.
 * Turning it on shows a dialog whose OK button runs SdCardConfirmClickListener and whose Cancel
 * button runs SdCardCancelClickListener. Both read owner and the two switches through this object.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

// SdCardSetConfirmListener — confirm alert + 2 click listeners.
public final class SdCardSetConfirmListener implements Preference.OnPreferenceChangeListener {
    public final SdCardManageAct.SettingsFragment owner;
    public final SwitchPreferenceCompat primarySwitch;
    public final SwitchPreferenceCompat secondarySwitch;
    public SdCardSetConfirmListener(SdCardManageAct.SettingsFragment owner, SwitchPreferenceCompat primarySwitch, SwitchPreferenceCompat secondarySwitch) {
        this.owner = owner; this.primarySwitch = primarySwitch; this.secondarySwitch = secondarySwitch;
    }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        boolean newVal = (boolean)v;
        // Returning false keeps the switch checked, so it cannot be turned off from here.
        if (!newVal) { return false; }
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setTitle(R.string.scma_set2_dt);
        builder.setMessage(R.string.scma_set2_dm);
        builder.setPositiveButton(R.string.dialog_ok, new SdCardConfirmClickListener(this));
        builder.setNegativeButton(R.string.dialog_cancel, new SdCardCancelClickListener(this));
        builder.show();
        // The change is accepted before the user answers; the dialog buttons later uncheck a
        // switch to settle the final state.
        return true;
    }
}
