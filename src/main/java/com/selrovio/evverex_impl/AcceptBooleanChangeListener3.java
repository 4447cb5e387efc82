package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class AcceptBooleanChangeListener3 implements Preference.OnPreferenceChangeListener {
    @Override

    public boolean onPreferenceChange(Preference preference, Object obj) {
        // the new value must be a Boolean
        Boolean checked = (Boolean) obj;
        return true;
    }
}
