package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.ConnectionFailedListener;
import app.evverex.ui.GpsFusedController;
import app.evverex.ui.LocationConnectionCallbacks;

/**
 * Turning the option off is accepted at once. Turning it on depends on a test connection.
 */
public final class FusedLocationToggleChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingPrefsHolder host;
    public final SwitchPreferenceCompat switchPref;

    public FusedLocationToggleChangeListener(SettingAct.SettingPrefsHolder settingPrefsHolder, SwitchPreferenceCompat switchPreferenceCompat) {
        this.host = settingPrefsHolder;
        this.switchPref = switchPreferenceCompat;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        // Refused while isRunFlag1Set is true.
        if (RecordStorage.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            return false;
        } else if (!((Boolean) obj).booleanValue()) {
            // Turning it off does not change cachedFlagT or "UFLOC" here.
            return true;
        } else {
            // the switch is turned on later, only after a test connection succeeds
            SettingAct settingAct = this.host.activity;
            LocationEnabledRunnable enabledRunnable = new LocationEnabledRunnable(this);
            FusedLocationErrorRunnable errorRunnable = new FusedLocationErrorRunnable(this);
            GpsFusedController.logDebug("connectTest");
            try {
                // The returned false leaves the switch off. LocationEnabledRunnable sets it later
                // on success, and FusedLocationErrorRunnable reports failure.
                d1.i_2 clientBuilder = new d1.i_2(settingAct);
                clientBuilder.a(e2.a_2.a);
                clientBuilder.l.add(new LocationConnectionCallbacks(1, enabledRunnable));
                clientBuilder.m.add(new ConnectionFailedListener(1, errorRunnable));
                e1.e0_2 client = clientBuilder.b();
                // The client is kept in gpsState before f() runs.
                GpsFusedController.gpsState = client;
                client.f();
                return false;
            } catch (Throwable th) {
                GpsFusedController.logDebug("gms unavailable");
                GpsFusedController.gpsState = null;
                errorRunnable.run();
                return false;
            }
        }
    }
}
