package app.evverex.ui;

/**
 * Wraps a {@link GpsFusedController}; passed along when location updates are requested.
 */
public final class LocationHolder {

    public final GpsFusedController locator;
    /**
     * The reference given here is stored and never reassigned.
     */
    public LocationHolder(GpsFusedController locator) { this.locator = locator; }
}
