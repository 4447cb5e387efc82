package com.selrovio.evverex_impl;

import util.AccountStore;

// IntegerOptionChangeListener — stores the new value in AccountStore.integerOption (Integer via String parse).
public final class IntegerOptionChangeListener implements androidx.preference.l_2 {
    /**
     * The value must be a decimal String such as "15"; otherwise NumberFormatException propagates.
     */
    @Override public final boolean a(Object v) {
        AccountStore.integerOption = Integer.valueOf((String)v);
        return true;
    }
}
