/*
 * Shows a confirmation dialog when the arm-reset preference is clicked. Its OK button hands this
 * instance to ArmResetConfirmListener, which reads the fragment and preference stored here, and
 * its Cancel button does nothing.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

public final class ArmResetClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment settings;
    public final Preference preference;


    @Override
    public final boolean onPreferenceClick(Preference preference2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settings.activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_confirm);
        builder.setMessage(R.string.sa_arm_reset_dm);
        // Passing this lets the confirm handler reach the fragment's activity and disable this
        // preference after deleting.
        builder.setPositiveButton(R.string.dialog_ok, new ArmResetConfirmListener(this));
        builder.setNegativeButton(R.string.dialog_cancel, new CancelDialogListener());
        builder.show();
        // Returning true marks the click as handled.
        return true;
    }

    public ArmResetClickListener(SettingAct.SettingFragment settingFragment, Preference preference2) {
        settings = settingFragment;
        preference = preference2;
    }
}
