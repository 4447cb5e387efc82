/*
 * Handles a new choice in the notification-contents list. The chosen value is parsed as a type
 * code, its label is shown in the summary, and the code is cached in
 * RecordStorage.cachedPageCount. Code 8 also checks for a minimum version of a companion package.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import androidx.preference.ListPreference;

import com.selrovio.evverex.R;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.RecordStorage;

public final class NotifyContentsPrefListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment host;
    public final ListPreference listPref;
    public final String[] labels;

    public NotifyContentsPrefListener(SettingAct.SettingFragment host
      , ListPreference listPref
      , String[] labels) {
        this.host = host;
        this.listPref=listPref;
        this.labels=labels;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      Integer flowCalc = Integer.valueOf((String) newValue);
      // The label is found by the code's position in WidgetSettingAct.typeOrder, not by the code
      // itself. Code 2 sits at position 3, so labels[3] is used. labels must therefore follow
      // typeOrder's order.
      String link = labels[ExternalUtil.indexOfInt(WidgetSettingAct.typeOrder,flowCalc)];
      final String s1 = host.getString(R.string.sa_notificontents_s, link);
      listPref.setSummary(s1);

      RecordStorage.cachedPageCount = flowCalc;

      // If ExternalUtil.isVersionAtLeast reports the installed package below 13080, a long toast
      // names v13.8.
      if (flowCalc == 8) {
          if (!ExternalUtil.isVersionAtLeast(13080, host.activity, "com.selrovio.chizroid")) {
              String verStr1 = "v13.8";
              Toast.makeText(host.activity, host.getString(R.string.sa_t_chizroidX, verStr1), Toast.LENGTH_LONG).show();
          }
      }

      // The change is accepted even when the toast warns.
      return true;
    }

}
