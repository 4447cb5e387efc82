/*
 * Validates a new SD card path through SdCardManageAct.trySetSdPath. On success it updates the
 * switch summary. On failure it shows an error dialog with the rejected path and vetoes the
 * change.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

public final class SdCardPathChangeListener implements Preference.OnPreferenceChangeListener {

    public final SwitchPreferenceCompat switchPref;
    public final SdCardManageAct.SettingsFragment host;

    public SdCardPathChangeListener(SdCardManageAct.SettingsFragment host, SwitchPreferenceCompat switchPreferenceCompat) {
        this.host = host;
        this.switchPref = switchPreferenceCompat;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object path) {
        // The new value is cast to String, so a value of another type fails with
        // ClassCastException.
        String str = (String) path;
        if (SdCardManageAct.trySetSdPath(this.host.activity, str)) {
            // The summary shows the path read back from storage through getSavedSdPath, not the
            // raw input, joined right after the summary prefix string.
            this.switchPref.setSummary(this.host.getString(R.string.scma_set2_s) + SdCardManageAct.getSavedSdPath(this.host.activity));
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
        builder.setTitle(R.string.rd_sdcard_err);
        builder.setMessage(this.host.getString(R.string.scma_set_err) + "\n" + str);
        builder.setPositiveButton(R.string.dialog_ok, new EmptyDialogClickListenerThree());
        builder.show();
        // False keeps the previous path stored in the preference.
        return false;
    }
}
