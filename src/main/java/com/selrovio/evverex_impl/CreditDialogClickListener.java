/*
 * Opens an information dialog with the credit title and message when the preference is tapped. It
 * has one close button, built on the fragment's activity.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

public final class CreditDialogClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public CreditDialogClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new AlertDialog.Builder(this.host.activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.sa_credit_t).setMessage(R.string.sa_credit_m).setPositiveButton(R.string.dialog_close, new DismissDialogListener()).show();
        // Returning true marks the click as handled.
        return true;
    }
}
