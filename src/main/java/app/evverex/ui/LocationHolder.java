package app.evverex.ui;

/**
 * Wraps a {@link GpsFusedController}; passed along when location updates are requested.
 */
public final class LocationHolder implements com.google.android.gms.location.LocationListener {

    public final GpsFusedController locator;
    /**
     * The reference given here is stored and never reassigned.
     */
    public LocationHolder(GpsFusedController locator) { this.locator = locator; }

    /**
     * Fused fixes go through ViewAdapter.onLocationChanged, which mends a zero altitude.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        new app.ui.ViewAdapter(0, location).onLocationChanged(this);
    }
}
