package com.selrovio.evverex_impl;

public final class AcceptAnyChangeListener4 implements androidx.preference.l_2 {
    @Override

    public boolean a(Object obj) {
        return true;
    }
}
