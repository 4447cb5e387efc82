/*
 * Deletes the files that NameFilter(0) selects in the cache directory from
 * GpsCache.getCachePath(act, true) whenever the preference changes. Each deletion result is
 * logged, and the change is always accepted.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import java.io.File;

import app.evverex.ui.GpsCache;
import app.evverex.ui.NameFilter;

public final class ClearCacheFilesListener implements Preference.OnPreferenceChangeListener {
    public final KukanSettingAct.SettingsFragment host;

    public ClearCacheFilesListener(KukanSettingAct.SettingsFragment host) {
        this.host = host;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      KukanSettingAct act = host.orgActivity;

      // listFiles returns null when the path is not a readable directory, so there is nothing to
      // delete.
      File[] filelist = new File(GpsCache.getCachePath(act, true)).listFiles(new NameFilter(0));
      if (filelist != null) {
        for (File file : filelist) {
          // A failed delete is only logged as false. It is not retried.
          boolean dRet = file.delete();
          GpsCache.logFileCache("del:" + file.getAbsolutePath() + ":" + dRet);
        }
      }
      return true;
    }

}
