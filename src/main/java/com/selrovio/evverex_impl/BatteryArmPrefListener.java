/*
 * Checks the comma-separated list typed into an edit-text preference. Each part must be a whole
 * number from 1 to 99. A valid list is stored and also shown as the summary. An invalid list
 * brings up an error dialog and is not saved.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;

import com.selrovio.evverex.R;

import java.util.Arrays;

/**
   低電圧警告。1-99の昇順ソートで、カンマ区切り
 */
public final class BatteryArmPrefListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment host;
    public final EditTextPreference editPref;

    public BatteryArmPrefListener(SettingAct.SettingFragment host, EditTextPreference preference) {
        this.host = host;
        this.editPref = preference;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      int[] arr = null;
      String s1 = (String) newValue;
      try {
          // An empty string splits into zero parts and counts as invalid. "20,5" splits into "20"
          // and "5".
          String[] sArr1 = TextUtils.split((String) newValue, ",");
          if (sArr1.length == 0) {
              throw new IllegalArgumentException();
          }
          arr = new int[sArr1.length];
          for (int i1 = 0; i1 < sArr1.length; i1++) {
              // A blank or non-numeric part, as in "5,,10" or "5,x", makes Integer.valueOf throw.
              // The catch below treats that like an out-of-range value such as 0 or 100.
              int i2 = Integer.valueOf(sArr1[i1]);
              arr[i1] = i2;
              if (i2 < 1 || i2 > 99) {
                  throw new IllegalArgumentException();
              }
          }
          Arrays.sort(arr);
      } catch (Exception e) {
          // Any failure leaves arr null, which selects the error dialog below.
          arr = null;
      }

      if (arr == null) {
          new AlertDialog.Builder(host.activity)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.scka_error)
                  .setMessage(R.string.sa_arm_batterror)
                  .setPositiveButton(R.string.dialog_ok, new NoOpClickListener())
                  .show();

          // Returning false keeps the previously saved value and summary.
          return false;
      }

        // The summary shows the text exactly as entered, so "30,10" appears as "30,10".
        editPref.setSummary(s1);

      return true;
    }

}
