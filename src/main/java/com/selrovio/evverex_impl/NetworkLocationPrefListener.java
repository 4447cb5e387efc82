/*
 * Controls the network-location switch in settings. Turning it on only opens a confirmation
 * dialog; LocationConfirmClickListener then sets the switch and stores the setting if the user
 * presses OK. Turning it off takes effect at once. Both paths write
 * RecordStorage.cachedLocationEnabled and the ENLOC key together, so the cached flag and the
 * stored one agree.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;

public final class NetworkLocationPrefListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment host;
    public final SwitchPreferenceCompat switchPref;

    public NetworkLocationPrefListener(SettingAct.SettingFragment host
      , SwitchPreferenceCompat switchPref) {
        this.host = host;
        this.switchPref = switchPref;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Unboxing assumes the switch passes a non-null Boolean.
      Boolean checked = (Boolean) newValue;
      if (checked) {
          SettingAct.SettingFragment activity = host;
          new AlertDialog.Builder(activity.activity)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.dialog_confirm)
                  .setMessage(R.string.sa_networklocation_t2)
                  .setPositiveButton(R.string.dialog_ok, new LocationConfirmClickListener(this))
                  .setNegativeButton(R.string.dialog_cancel, new EmptyDialogListener())
                  .show();

          // Returning false leaves the switch off and unsaved. Cancel therefore needs no undo, and
          // only OK can turn it on.
          return false;
      } else {
          // 携帯の基地局ロケーションをオフ
          SettingAct act = host.activity;
          // The off path makes the same pair of writes as the OK handler, with false.
          RecordStorage.cachedLocationEnabled = Boolean.FALSE;
          SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(act).edit();
          ed.putBoolean("ENLOC", false);
          ed.apply();
      }

      return true;
    }

}
