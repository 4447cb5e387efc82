package com.selrovio.evverex_impl;

import androidx.preference.Preference;

/**
 * Always accepts the change. A null value also passes the cast.
 */
public final class AcceptBooleanChangeListener2 implements Preference.OnPreferenceChangeListener {
    @Override

    public boolean onPreferenceChange(Preference preference, Object obj) {
        // the new value must be a Boolean
        Boolean checked = (Boolean) obj;
        return true;
    }
}
