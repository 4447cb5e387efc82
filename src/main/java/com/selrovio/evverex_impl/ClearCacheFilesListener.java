package com.selrovio.evverex_impl;

import java.io.File;

import app.evverex.ui.GpsCache;
import app.evverex.ui.NameFilter;

public final class ClearCacheFilesListener implements androidx.preference.l_2 {
    public final KukanSettingAct.SettingsFragment host;

    public ClearCacheFilesListener(KukanSettingAct.SettingsFragment host) {
        this.host = host;
    }


    @Override
    public boolean a(Object newValue) {
      KukanSettingAct act = host.activity;

      // On any change, deletes the files NameFilter(0) matches in the cache directory. listFiles
      // gives null when the directory is missing or unreadable, and then nothing is deleted. Each
      // result is logged, failures included.
      File[] filelist = new File(GpsCache.getCachePath(act, true)).listFiles(new NameFilter(0));
      if (filelist != null) {
        for (File file : filelist) {
          boolean dRet = file.delete();
          GpsCache.logFileCache("del:" + file.getAbsolutePath() + ":" + dRet);
        }
      }
      return true;
    }

}
