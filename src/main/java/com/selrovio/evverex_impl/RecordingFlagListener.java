package com.selrovio.evverex_impl;

import androidx.preference.l_2;

import ui.AccountStore;

public final class RecordingFlagListener implements l_2 {


    @Override
    public final boolean a(Object obj) {
        // Caches the new value. A non-Boolean value throws ClassCastException.
        AccountStore.cachedFlagI = (Boolean) obj;
        return true;
    }

}
