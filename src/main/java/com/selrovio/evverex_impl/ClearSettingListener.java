package com.selrovio.evverex_impl;

import androidx.preference.l_2;

import ui.AccountStore;

/**
 * Clears AccountStore.cachedValueV on every change and always accepts the change.
 */
public final class ClearSettingListener implements l_2 {


    @Override
    public final boolean a(Object obj) {
        AccountStore.cachedValueV = null;
        return true;
    }

}
