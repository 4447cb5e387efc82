/*
 * Runnable that acts on a GpsController according to kind. Kind 0 turns off the "UFLOC"
 * preference, drops the fused helper and switches to location updates from the controller's
 * provider. Every other kind calls restartAfterPause(false).
 */
package app.evverex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class LocationResetTask implements Runnable {
    public final int kind;
    public final GpsController owner;

    public LocationResetTask(GpsController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GpsController c0 = this.owner;
                Context context0 = c0.context;
                RecordStorage.cachedFlagT = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("UFLOC", false);
                edit.apply();
                // The helper is disconnected before the static field is nulled. The
                // LocationManager then delivers updates every 1000 ms with no minimum distance.
                GpsController.fusedHelper.disconnect();
                GpsController.fusedHelper = null;
                GpsController.locationManager.requestLocationUpdates(c0.provider, 1000L, 0.0F, c0.locationListener);
                break;

            default:
                this.owner.restartAfterPause(false);
        }
    }
}
