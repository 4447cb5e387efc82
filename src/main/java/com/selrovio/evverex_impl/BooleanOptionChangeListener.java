package com.selrovio.evverex_impl;

import util.AccountStore;

// BooleanOptionChangeListener — stores the new switch value in AccountStore.booleanOption.
public final class BooleanOptionChangeListener implements androidx.preference.l_2 {
    /**
     * The value must be a Boolean; null is stored as null, and any other type throws.
     */
    @Override public final boolean a(Object v) {
        AccountStore.booleanOption = (Boolean) v;
        return true;
    }
}
