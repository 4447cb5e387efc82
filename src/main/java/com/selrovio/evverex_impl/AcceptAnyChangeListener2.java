/*
 * Accepts every preference change by returning true, so the new value is always saved and nothing
 * else happens.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

public final class AcceptAnyChangeListener2 implements Preference.OnPreferenceChangeListener {
    @Override

    public boolean onPreferenceChange(Preference preference, Object obj) {
        return true;
    }
}
