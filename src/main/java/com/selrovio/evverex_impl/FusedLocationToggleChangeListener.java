package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.ConnectionFailedListener;
import app.evverex.ui.GpsFusedController;
import app.evverex.ui.LocationConnectionCallbacks;

/**
 * Handles a request to turn on the fused-location switch by first making a test connection to
 * Google Play services location. The switch is set only after that test succeeds. The change
 * itself is always vetoed. LocationEnabledRunnable later writes "UFLOC" and checks the switch from
 * the connection callback, while FusedLocationErrorRunnable reports failure. The client under test
 * is shared through the static GpsFusedController.gpsState.
 */
public final class FusedLocationToggleChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingFragment host;
    public final SwitchPreferenceCompat switchPref;

    public FusedLocationToggleChangeListener(SettingAct.SettingFragment settingPrefsHolder, SwitchPreferenceCompat switchPreferenceCompat) {
        this.host = settingPrefsHolder;
        this.switchPref = switchPreferenceCompat;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        // Any change, on or off, is refused while RecordStorage.isRunFlag1Set is true, and a short
        // toast is shown.
        if (RecordStorage.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            return false;
        } else if (!((Boolean) obj).booleanValue()) {
            // Turning off needs no test and is accepted at once.
            return true;
        } else {
            // the switch is turned on later, only after a test connection succeeds
            SettingAct settingAct = this.host.activity;
            LocationEnabledRunnable enabledRunnable = new LocationEnabledRunnable(this);
            FusedLocationErrorRunnable errorRunnable = new FusedLocationErrorRunnable(this);
            GpsFusedController.logDebug("connectTest");
            try {
                GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(settingAct);
                clientBuilder.addApi(LocationServices.API);
                // Both callbacks get the same first argument, 1, together with the runnable to run
                // on success or on failure.
                clientBuilder.addConnectionCallbacks(new LocationConnectionCallbacks(1, enabledRunnable));
                clientBuilder.addOnConnectionFailedListener(new ConnectionFailedListener(1, errorRunnable));
                GoogleApiClient client = clientBuilder.build();
                // The client is kept in gpsState before connect() runs.
                GpsFusedController.gpsState = client;
                // connect() returns at once and reports its result later through the callbacks
                // registered above.
                client.connect();
                // False keeps the switch off for now; LocationEnabledRunnable checks it only if
                // the connection succeeds.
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
