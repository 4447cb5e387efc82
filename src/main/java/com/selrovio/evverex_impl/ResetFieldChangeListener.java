package com.selrovio.evverex_impl;

import android.widget.Toast;

import com.selrovio.evverex.R;

import core.AccountStore;

/**
 * Refused while isRunFlag1Set is true.
 */
public final class ResetFieldChangeListener implements androidx.preference.l_2 {

    public final SettingAct.SettingPrefsHolder host;

    public ResetFieldChangeListener(SettingAct.SettingPrefsHolder settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean a(Object obj) {
        if (AccountStore.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            return false;
        }
        // The cache is cleared to null rather than given the new value, and is not rebuilt here.
        AccountStore.cachedFlagF = null;
        return true;
    }
}
