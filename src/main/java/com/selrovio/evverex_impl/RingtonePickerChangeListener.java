/*
 * Turning the switch on launches the system ringtone picker for a result and rejects the change,
 * so the switch stays off for now; turning it off is accepted at once.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.content.Intent;
import android.media.RingtoneManager;

// RingtonePickerChangeListener — opens the ringtone picker when the switch is turned on.
public final class RingtonePickerChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment owner;
    public final int requestCode;
    public RingtonePickerChangeListener(SettingAct.SettingFragment owner, int requestCode) { this.owner = owner; this.requestCode = requestCode; }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        Intent i; boolean switchTo = (boolean)v;
        if (switchTo) {
            i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The result comes back under requestCode plus 30, e.g. requestCode 2 arrives as 32,
            // so the code handling the result must use the same offset.
            owner.activity.startActivityForResult(i, requestCode+30);
            return false;   // the switch is not changed here
        } else {
            return true;
        }
    }
}
