package com.selrovio.evverex_impl;

import android.Manifest;

import com.selrovio.evverex.R;

import util.ApiClient;
import util.AccountStore;
import compat.PermissionChecker;

// PhoneStatePermissionChangeListener — clears the cached state, syncs the dependent pref and asks for the phone-state permission when enabled.
public final class PhoneStatePermissionChangeListener implements androidx.preference.l_2 {
    public final SettingAct.SettingFragment owner;
    public PhoneStatePermissionChangeListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean a(Object v) {
        // Cleared on every change, whichever way the switch goes.
        AccountStore.cachedPhoneState = null;
        // Updated before the permission check, so skipSleepPref gets v even when false is returned
        // below.
        if (owner.skipSleepPref != null) { owner.skipSleepPref.v((Boolean)v); }
        // Enabling without the permission (a check result other than 0) requests it with code 103
        // and returns false.
        if ((Boolean)v && PermissionChecker.checkSelfPermission(owner.activity, Manifest.permission.READ_PHONE_STATE) != 0) {
            ApiClient.requestPermissionsWithRationale(owner.activity, new String[]{Manifest.permission.READ_PHONE_STATE}, owner.q(R.string.sa_rp_phonestate), 103);
            return false;
        }
        return true;
    }
}
