package com.selrovio.evverex_impl;

import app.evverex.ui.RecordStorage;

public final class ResetRoutePrefListener implements androidx.preference.l_2 {
    @Override
    public boolean a(Object newValue) {
      // Any change clears the cached alarm mode; the value is always accepted.
      RecordStorage.cachedAlarmMode = null;
      return true;
    }

}
