package com.selrovio.evverex_impl;

import app.evverex.ui.RecordStorage;

public final class TrackFlagPrefListener implements androidx.preference.l_2 {
    @Override
    public boolean a(Object newValue) {
      // Mirrors the new value into the cache. The cast fails for a non-Boolean value.
      RecordStorage.cachedTrackFlag = (Boolean) newValue;
      return true;
    }

}
