package com.selrovio.evverex_impl;

import util.AccountStore;

// IntegerOptionPChangeListener — stores the new value in AccountStore.secondIntegerOption (Integer via String parse).
public final class IntegerOptionPChangeListener implements androidx.preference.l_2 {
    /**
     * The value must be a decimal String such as "15"; otherwise NumberFormatException propagates.
     */
    @Override public final boolean a(Object v) {
        AccountStore.secondIntegerOption = Integer.valueOf((String)v);
        return true;
    }
}
