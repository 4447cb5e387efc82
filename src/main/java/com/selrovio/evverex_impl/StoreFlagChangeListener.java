package com.selrovio.evverex_impl;

import core.AccountStore;

/**
 * Copies the new value into AccountStore.cachedFlagS and always accepts.
 */
public final class StoreFlagChangeListener implements androidx.preference.l_2 {

    @Override

    public boolean a(Object obj) {
        // A null value is stored as null.
        AccountStore.cachedFlagS = (Boolean) obj;
        return true;
    }
}
