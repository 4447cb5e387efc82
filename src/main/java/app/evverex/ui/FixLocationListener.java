/*
 * Receives each location fix and decides whether to report it through tracker.onLocationFound. In
 * continuous mode a fix is reported once the configured interval has nearly passed. In
 * fix-notice-off mode every fix is taken. Otherwise the most accurate fix is kept and a report is
 * made only once the last three altitudes agree. A report then either repeats at a minimum spacing
 * in storage mode two or stops GPS and fires once. The listener reads and writes the controller's
 * last fix, time and altitude fields.
 */
package app.evverex.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.location.LocationServices;

import com.selrovio.evverex_impl.Receive;

public final class FixLocationListener implements LocationListener {
    /**
     * The controller whose last-fix fields this listener updates and whose onLocationFound it
     * calls.
     */
    public final GpsController tracker;

    public FixLocationListener(GpsController controller) {
        this.tracker = controller;
    }

    // GPSまたはネットからの測位結果を受け取る
    @Override
    public final void onLocationChanged(Location loc) {
        GpsController.log("onLocationChanged");
        if (Receive.debugEnabled && tracker.wakeLock != null) {
            GpsController.log(new StringBuilder().append("-wakelock held=").append(tracker.wakeLock.isHeld()).toString());
        }

        // 座標
        float lon_f = (float) loc.getLongitude();
        // Coordinates are narrowed to float to match the controller's stored last-fix fields.
        float lat_f = (float) loc.getLatitude();
        float alt_f = (float) loc.getAltitude();
        float accu_f = loc.getAccuracy();

        tracker.fixProvider = loc.getProvider();

        // The used-satellite count is read only for the debug log line below.
        int uSate = GpsController.satelliteCounts.second;
        if (Receive.debugEnabled)
            GpsController.log(new StringBuilder().append("x=").append(lon_f).append(",y=").append(lat_f).append(",alt=").append(alt_f).append(",accu=").append(accu_f).append(",uSate=").append(uSate).toString());

        // 最後の３つの高度を記憶しておく
        float[] altBuf = tracker.sensorValues;
        // The three-slot history shifts left; slot 2 receives the altitude stored before this fix,
        // because lastAltitude has not yet been updated at this point.
        altBuf[0] = altBuf[1];
        altBuf[1] = altBuf[2];
        altBuf[2] = tracker.lastAltitude;

        long nowtime = System.currentTimeMillis();
        // Every update counts, accepted or not: ViewAdapter kind 19 asks again after 5 s without one.
        tracker.lastUpdateTime = nowtime;

        boolean noPeroidFilter;
        if (tracker.continuous) {
            // 前回の取得からインターバル（100ms手前）以上経っていれば即座に通知する
            if (nowtime >= tracker.fixTime + tracker.customIntervalMs-100) {
                tracker.lastLatitude = lat_f;
                tracker.lastLongitude = lon_f;
                tracker.lastAltitude = alt_f;
                tracker.lastAccuracy = accu_f;
                tracker.fixTime = nowtime;

                GpsController.log("superRenzoku Fix");
                tracker.onLocationFound(tracker.lastLongitude, tracker.lastLatitude, tracker.lastAltitude, tracker.lastAccuracy, tracker.fixTime);
            } else {
                GpsController.log("ignore superRenzoku");
            }
            // Continuous mode never reaches the accuracy and altitude checks below.
            return;
        } else if (tracker.fixNoticeOff) {
            // フィルタなしで常に最新値を採用する
            tracker.lastLatitude = lat_f;
            tracker.lastLongitude = lon_f;
            tracker.lastAltitude = alt_f;
            tracker.lastAccuracy = accu_f;
            tracker.fixTime = System.currentTimeMillis();
            // Keeping done true here makes this fix reportable whatever the checks below conclude.
            noPeroidFilter = true;

            GpsController.log("No data filter mode");
        } else {
            noPeroidFilter = false;
        }

        boolean done = noPeroidFilter;
        // A negative lastAccuracy marks that no fix has been kept yet. Otherwise a smaller
        // accuracy radius is better. An improvement alone does not set done.
        if (tracker.lastAccuracy < 0.0F || accu_f < tracker.lastAccuracy) {
            tracker.lastLatitude = lat_f;
            tracker.lastLongitude = lon_f;
            tracker.lastAltitude = alt_f;
            tracker.lastAccuracy = accu_f;
            tracker.fixTime = System.currentTimeMillis();
            GpsController.log("accuracy improved");
        } else {
            GpsController.log("accuracy not improved");

            // This is the sum of absolute deviations from the mean. For 100, 102 and 104 the mean
            // is 102, giving 2 + 0 + 2 = 4, which is accepted if it is at most altitudeSpreadLimit.
            float altDiffAve = Math.abs(altBuf[0] - (altBuf[0] + altBuf[1] + altBuf[2]) / 3);
            //最近の３つの高度に関する高度のばらつきを計算
            altDiffAve += Math.abs(altBuf[1] - (altBuf[0] + altBuf[1] + altBuf[2]) / 3);
            altDiffAve += Math.abs(altBuf[2] - (altBuf[0] + altBuf[1] + altBuf[2]) / 3);
            if (Receive.debugEnabled) {
                GpsController.log(new StringBuilder().append("altHistAve=").append((altBuf[0] + altBuf[1] + altBuf[2]) / 3).toString());
                GpsController.log(new StringBuilder().append("altHistVari=").append(altDiffAve).toString());
            }
            if (altDiffAve <= tracker.altitudeSpreadLimit) {
                // ばらつきが小さいので採用
                done = true;
            }
            // Equal accuracy refreshes the position and time but leaves lastAccuracy unchanged.
            if (accu_f == tracker.lastAccuracy) {
                // アキュラシー不変でも最終（無変化）値としては使う
                tracker.lastLatitude = lat_f;
                tracker.lastLongitude = lon_f;
                tracker.lastAltitude = alt_f;
                tracker.fixTime = System.currentTimeMillis();
            }
        }
        if (done) {
            // Storage mode two keeps GPS running and reports repeatedly, spaced by
            // getCapacityThreshold seconds; for example 30 holds reports until 30,000 ms after
            // lastSeenTime.
            if (RecordStorage.isStorageModeTwo(tracker.context)) {
                // 前回の通知から設定秒数が経つまでは通知しない
                if (nowtime < tracker.lastSeenTime + RecordStorage.getCapacityThreshold(tracker.context) * 1000) {
                    return;
                }
                // fixTime equal to lastSeenTime means no better fix was kept since the last
                // report, so the newest fix replaces it instead of a stale one being reported
                // again.
                if (tracker.fixTime == tracker.lastSeenTime) {
                    // 前回取得時からデータ更新なし
                    tracker.lastLatitude = lat_f;
                    tracker.lastLongitude = lon_f;
                    tracker.lastAltitude = alt_f;
                    tracker.lastAccuracy = accu_f;
                    tracker.fixTime = System.currentTimeMillis();

                    GpsController.log("overwrite best val");
                }
                // Recording the reported time both sets the next spacing window and allows the
                // no-change test above.
                tracker.lastSeenTime = tracker.fixTime;
                tracker.onLocationFound(tracker.lastLongitude, tracker.lastLatitude, tracker.lastAltitude, tracker.lastAccuracy, tracker.fixTime);
            } else {
                // Any other storage mode is a one-shot: GPS is stopped first, then the kept fix is
                // reported.
                tracker.stopGps();
                tracker.onLocationFound(tracker.lastLongitude, tracker.lastLatitude, tracker.lastAltitude, tracker.lastAccuracy, tracker.fixTime);
            }
        }
    }

    /**
     * Asks again for the updates startGps asked for: through the fused helper while it is in use
     * (only when its client is connected), else from LocationManager with the given interval,
     * minimum distance and provider.
     */
    public final void request(long interval, float minDistance, String provider) {
        GpsFusedController helper = GpsController.fusedHelper;
        // When the fused helper exists, the LocationManager path is skipped entirely even if the
        // helper's client is not connected.
        if (helper != null) {
            if (helper.fusedClient != null && helper.fusedClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(helper.fusedClient, helper.locationRequest, helper.retryTask);
                GpsFusedController.logDebug("requestLocationUpdates again");
            }
        } else {
            // Passing this listener makes the renewed updates arrive again in onLocationChanged.
            GpsController.locationManager.requestLocationUpdates(provider, interval, minDistance, this);
            GpsController.log("requestLocationUpdates again");
        }
    }

    @Override
    public final void onProviderDisabled(String prov) {
        GpsController.log("onProviderDisabled");
    }

    @Override
    public final void onProviderEnabled(String prov) {
        GpsController.log("onProviderEnabled");
    }

    @Override
    public final void onStatusChanged(String prov, int st, Bundle extras) {
        GpsController.log("onStatusChanged");
    }
}
