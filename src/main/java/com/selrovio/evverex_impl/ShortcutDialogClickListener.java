/*
 * On click, shows a list dialog with the localized start and stop entries and returns true; the
 * picked index goes to ShortcutChoiceClickListener.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

// ShortcutDialogClickListener — asks which shortcut (start or stop) to create.
public final class ShortcutDialogClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public ShortcutDialogClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        // These fixed strings, not the displayed ones, become the shortcut labels, indexed like
        // the list items: 0 is START, 1 is STOP.
        final String[] CMD = {"START", "STOP"};
        new AlertDialog.Builder(owner.activity)
                .setTitle(R.string.sa_createshortcut_dt)
                .setItems(
                        new String[]{owner.getString(R.string.mx_start), owner.getString(R.string.su_stop)},
                        new ShortcutChoiceClickListener(this, CMD))
                .show();
        return true;
    }
}
