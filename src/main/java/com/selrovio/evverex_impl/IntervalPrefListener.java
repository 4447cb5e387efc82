package com.selrovio.evverex_impl;

import app.evverex.ui.RecordStorage;

public final class IntervalPrefListener implements androidx.preference.l_2 {
    @Override
    public boolean a(Object newValue) {
      // The list value arrives as a String; a non-numeric one throws NumberFormatException.
      RecordStorage.cachedFontSizeTitle = Integer.valueOf((String) newValue);
      return true;
    }

}
