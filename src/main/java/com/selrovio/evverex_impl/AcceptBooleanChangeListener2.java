package com.selrovio.evverex_impl;

/**
 * Always accepts the change. A null value also passes the cast.
 */
public final class AcceptBooleanChangeListener2 implements androidx.preference.l_2 {
    @Override

    public boolean a(Object obj) {
        // the new value must be a Boolean
        Boolean checked = (Boolean) obj;
        return true;
    }
}
