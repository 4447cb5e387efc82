/*
 * GNSS status callback that counts satellites with ephemeris data and those the receiver uses for
 * its position. It stores these counts, with the total, in a shared triplet and asks the owner's
 * adapter for a location update, throttled by GpsController.lastGpsTime.
 */
package app.evverex.ui;

import android.location.GnssStatus;

import app.ui.ViewAdapter;

import com.google.android.gms.internal.auth.l_2;

public final class SatelliteStatusCallback extends GnssStatus.Callback {
    public final l_2 owner;

    public SatelliteStatusCallback(l_2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        long now = System.currentTimeMillis();
        // After an update, lastGpsTime is set 5000 ms ahead, so callbacks within that window
        // return here.
        if (now <= GpsController.lastGpsTime) return;
        try {
            int ephemeris = 0, usedInFix = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.hasEphemerisData(i)) ephemeris++;
                if (status.usedInFix(i)) usedInFix++;
            }
            IntTriplet counts = GpsController.satelliteCounts;
            counts.first = ephemeris;
            counts.second = usedInFix;
            counts.third = status.getSatelliteCount();
            GpsController.lastGpsTime = now + 5000;
            ((ViewAdapter) owner.e).requestLocationUpdate();
        } catch (Exception ignored) {
        }
    }
}
