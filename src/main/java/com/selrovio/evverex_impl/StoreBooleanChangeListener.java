package com.selrovio.evverex_impl;

import core.AccountStore;

/**
 * Copies the new value into AccountStore.cachedFlagM and always accepts.
 */
public final class StoreBooleanChangeListener implements androidx.preference.l_2 {

    @Override
    public boolean a(Object obj) {
        // A null value is stored as null; it is not replaced with false.
        AccountStore.cachedFlagM = (Boolean) obj;
        return true;
    }
}
