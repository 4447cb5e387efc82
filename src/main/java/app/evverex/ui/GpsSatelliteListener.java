/*
 * GPS status callback that acts on satellite status events. It counts all reported satellites,
 * those with ephemeris and those used in the fix, and stores the counts in GpsController's static
 * satelliteCounts. It then calls requestLocationUpdate on the owner's adapter.
 * GpsController.lastGpsTime is shared state that throttles these refreshes.
 */
package app.evverex.ui;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import androidx.fragment.app.g_2;

import java.util.Iterator;

import app.ui.ViewAdapter;

public final class GpsSatelliteListener implements GpsStatus.Listener {

    public final g_2 owner;

    public GpsSatelliteListener(g_2 owner) {
        this.owner = owner;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if(GpsStatus.GPS_EVENT_SATELLITE_STATUS == event){ // Track satellite counts.
            try{
                long nowMillis = System.currentTimeMillis();
                // lastGpsTime holds the earliest time of the next allowed refresh, not the time of
                // the last one, so events that arrive before it are ignored.
                if( nowMillis > GpsController.lastGpsTime ){
                    // The 5-second throttle limits how often satellite counts are refreshed.

                    GpsStatus status  = ((LocationManager)owner.e).getGpsStatus((GpsStatus)owner.g);
                    // getGpsStatus fills the previous status object when one is passed in, and the
                    // result is kept so the next call can reuse it.
                    owner.g = status;
                    if( null == status ) return;

                    Iterable<GpsSatellite> sats = status.getSatellites();
                    Iterator<GpsSatellite> satIt;
                    satIt = sats.iterator();
                    // count is every reported satellite, count2 those with ephemeris and count3
                    // those used in the fix; they are stored in third, first and second
                    // respectively.
                    int count = 0,count2=0,count3=0;
                    while(satIt.hasNext()){
                        GpsSatellite satellite = satIt.next();
                        if(satellite.hasEphemeris()) {
                            count2++;
                        }
                        if( satellite.usedInFix()){
                            count3++;
                        }
                        count++;
                    }
                    GpsController.satelliteCounts.first=count2;
                    GpsController.satelliteCounts.second = count3;
                    GpsController.satelliteCounts.third  = count;
                    GpsController.lastGpsTime = nowMillis + 5000; // Do not refresh again for 5 seconds.

                    // Notify the status monitor of the new counts.
                    ((ViewAdapter)owner.f).requestLocationUpdate();

                }
            }catch(Exception e){
            }
        }
    }
}
