/*
 * Callback contract for receiving a LocationManager, in one method together with a ViewAdapter.
 */
package app.evverex.ui;

import android.location.LocationManager;

import app.ui.ViewAdapter;

// LocationManagerを受け取るコールバック
public interface LocationCallback {
    void requestLocation(LocationManager locMgr, ViewAdapter adapter);
    void onLocationReady(LocationManager locMgr);
}
