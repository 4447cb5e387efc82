package com.selrovio.evverex_impl;

public final class AcceptBooleanChangeListener3 implements androidx.preference.l_2 {
    @Override

    public boolean a(Object obj) {
        // the new value must be a Boolean
        Boolean checked = (Boolean) obj;
        return true;
    }
}
