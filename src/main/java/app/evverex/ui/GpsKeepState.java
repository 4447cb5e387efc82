package app.evverex.ui;

/**
 * Cache of "GpsKeepService" p1, the time of the last hourly GPS keep. Null means not yet read;
 * it is cleared when a recording starts.
 */
public final class GpsKeepState {
    public static Long lastHourlyKeep;
}
