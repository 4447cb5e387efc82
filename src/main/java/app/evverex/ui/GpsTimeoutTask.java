/*
 * Timeout callback for one location search of a GpsController, identified by the search id it was
 * created with. A timeout from a superseded search does nothing. Otherwise it either reports a
 * late but usable fix, or stops GPS. When the gps provider got no fix at all, it then reads the
 * satellite counts and lengthens the timeout and interval settings stored through RecordStorage.
 */
package app.evverex.ui;

import android.content.Context;

import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.ReceiveService;

// Runs when a location search times out.
public final class GpsTimeoutTask implements Runnable {
   public final GpsController owner;
   /**
    * The value of owner.searchId when this timeout was scheduled.
    */
   public final long timeoutId;

   public GpsTimeoutTask(GpsController aowner, long id) {
      owner = aowner;
      timeoutId = id;
   }

   @Override
   public final void run() {
      GpsController owner = this.owner;

      long timeoutId = this.timeoutId;
      GpsController.log("timeout proc (" + timeoutId + ") run");
      // A newer search has started since this timeout was scheduled, so the search it belongs to
      // is already over.
      if(timeoutId != owner.searchId) {
         GpsController.log("SKIP. searchId updated. myId=" + timeoutId + ",curId=" + owner.searchId);
      } else {
         // In this mode GPS keeps running. The last location is reported only if no fix has been
         // reported yet and fixTime is at least threshold × 1000 past lastSeenTime. For example, a
         // threshold of 20 needs fixTime ≥ lastSeenTime + 20000.
         if(RecordStorage.isStorageModeTwo(owner.context)) {
            if(Receive.debugEnabled || MainAct.debug) {
               GpsController.log("fixLocTime-locTime=" + (owner.lastSeenTime - owner.fixTime));
            }

            if(!owner.fixed) {
               if(owner.fixTime >= RecordStorage.getCapacityThreshold(owner.context) * 1000 + owner.lastSeenTime) {
                  owner.onLocationFound(owner.lastLongitude, owner.lastLatitude, owner.lastAltitude, owner.lastAccuracy, owner.fixTime);
               }
            }
         } else {
            owner.stopGps();
            // Only a gps-provider search whose fixTime is still 0 is analysed here.
            if(owner.fixTime == 0L && "gps".equals(owner.provider)) {
               ReceiveService s = owner.service;
               IntTriplet sateCount = GpsController.satelliteCounts;
               int sateU = sateCount.second;
               int sateV = sateCount.third;
               int sateE = sateCount.first;
               s.debugLog("Timeout: sateCount(E/U/V)=" + sateE + "/" + sateU + "/" + sateV);
               if(RecordStorage.isRunFlag1Set(s.context)) {
                  // Four or more satellites in the V count with still no fix is handled as lost
                  // ephemeris: a toast, a cache adjustment and an automatic assist recovery.
                  if(sateV >= 4) {
                     s.debugLog("### Lost ephemeris ###");
                     String msg = "# Lost ephemeris # e/u/v=" + sateE + "/" + sateU + "/" + sateV;
                     ReceiveService.showToast(s.context, msg);
                     GpsCache.adjustAtEphemerisExpired(s.context);
                     if(ReceiveService.debugMode) {
                        (new com.google.android.gms.internal.auth.l_2(18)).N(msg);
                     }

                     GpsController.autoRecoverAssist(s.context, s.handler);
                  } else {
                     // Lengthen the GPS timeout and the interval after a timeout
                     Context context = s.context;
                     // Measure mode 3 keeps its settings. Other modes grow the timeout by 5000 ms
                     // up to 45000; for example, 30000 becomes 35000 and extraSec becomes 5.
                     int mode = RecordStorage.getMeasureMode0(context);
                     int extraSec = 3;
                     if(mode != 3) {
                        int priorGpsTimeout = RecordStorage.getRunPrefs(context).getInt("p10", 30000);
                        int newGpsTimeout = priorGpsTimeout + 5000;
                        if(newGpsTimeout > 45000) {
                           newGpsTimeout = 45000;
                        }

                        // At the 45000 cap nothing changes, and extraSec keeps its default of 3.
                        if(newGpsTimeout != priorGpsTimeout) {
                           RecordStorage.setRunInt10(context, newGpsTimeout);
                           GpsCache.logGpsInterval("adjustAtDetectTimeout: gpsTimeoutMsec increase to:" + newGpsTimeout);
                           extraSec = (newGpsTimeout - priorGpsTimeout) / 1000;
                           if(extraSec < 0) {
                              extraSec = 0;
                           }
                        } else {
                           GpsCache.logGpsInterval("adjustAtDetectTimeout: Can't increase");
                        }

                        int interval = RecordStorage.getCapacityThreshold(context);
                        // The interval grows by extraSec seconds up to 60, so 20 becomes 25. It is
                        // stored only if it changed.
                        int newInterval = extraSec + interval;
                        if(newInterval > 60) {
                           newInterval = 60;
                        }

                        if(newInterval != interval) {
                           RecordStorage.setCapacityThreshold(context, newInterval);
                           GpsCache.logGpsInterval("adjustAtDetectTimeout: interval increased to:" + newInterval);
                        }
                     }
                  }

                  // Runs after either branch whenever the run flag is set, with the counts passed
                  // in U, V, E order.
                  s.updateFromLastFix(sateU, sateV, sateE);
               }
            } else if(owner.fixTime != 0L && "gps".equals(owner.provider) && !owner.fixed) {
               owner.onLocationFound(owner.lastLongitude, owner.lastLatitude, owner.lastAltitude, owner.lastAccuracy, owner.fixTime);
            }
         }

      }
   }
}
