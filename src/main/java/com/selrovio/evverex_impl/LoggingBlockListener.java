package com.selrovio.evverex_impl;

import android.widget.Toast;

import androidx.preference.l_2;

import com.selrovio.evverex.R;

import ui.AccountStore;

public final class LoggingBlockListener implements l_2 {
    public final SettingAct.SettingFragment settings;

    @Override
    public final boolean a(Object obj) {
        // Every change is refused with a toast while run flag 1 is set.
        if (!AccountStore.isRunFlag1Set(settings.activity)) {
            return true;
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(settings.activity, R.string.sa_t_cantlogging, 0).show();
        return false;
    }

    public LoggingBlockListener(SettingAct.SettingFragment settingFragment) {
        settings = settingFragment;
    }
}
