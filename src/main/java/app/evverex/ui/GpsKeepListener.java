/*
 * A LocationListener in which every callback and every private helper has an empty body. Location
 * fixes, provider changes and status changes delivered to it are dropped, and its only state is
 * the kind number fixed at construction.
 */
package app.evverex.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class GpsKeepListener implements LocationListener {
    /**
     * Set once by the constructor; none of the callbacks here consult it.
     */
    public final int kind;
    
    public GpsKeepListener(int kind) {
        this.kind = kind;
    }
    
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override  public void onProviderDisabled(String p) {
    }
    @Override  public void onProviderEnabled(String p) {
    }
    @Override  public void onStatusChanged(String p, int status, Bundle mExtras) {
    }

    private void reportLocationLost(Location loc) {
    }
    private void reportLocation(Location loc) {
    }
    private void reportProviderStateA(String p) {
    }
    
    private void reportProviderStateB(String p) {
    }
    
    private void reportProviderStateC(String p) {
    }
    
    private void reportProviderStateD(String p) {
    }
    
    private void reportStatusA(String p, int status, Bundle extra) {
    }
    
    private void reportStatusB(String p, int status, Bundle extra) {
    }
}
