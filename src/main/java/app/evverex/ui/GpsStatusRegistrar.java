package app.evverex.ui;

import android.location.LocationManager;

import app.ui.ViewAdapter;

/**
 * Registers a satellite-status callback on a LocationManager and removes it again: l_2(14) does
 * it with GnssStatus on API 24 and later, androidx.fragment.app.g_2(4) with GpsStatus below.
 */
public interface GpsStatusRegistrar {
    void register(LocationManager manager, ViewAdapter callback);
    void unregister(LocationManager manager);
}
