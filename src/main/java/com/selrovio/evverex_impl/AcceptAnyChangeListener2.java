package com.selrovio.evverex_impl;

/**
 * Accepts every new value without looking at it.
 */
public final class AcceptAnyChangeListener2 implements androidx.preference.l_2 {
    @Override

    public boolean a(Object obj) {
        return true;
    }
}
