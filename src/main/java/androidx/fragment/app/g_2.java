package androidx.fragment.app;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.text.Normalizer;
import java.util.Locale;

import app.evverex.ui.GpsSatelliteListener;
import app.evverex.ui.GpsStatusRegistrar;
import app.ui.ViewAdapter;

/**
 * App roles kept under this name, one per id:
 * 4 GpsController's satellite-status registrar below API 24 (GpsStatus; l_2(14) does it with
 *   GnssStatus): e the LocationManager, f the ViewAdapter told of new counts, g the GpsStatus that
 *   GpsSatelliteListener hands back to getGpsStatus, h that listener;
 * 5 a track's metadata record {name, memo, third field, apn} in e, f, g, h (B parses one, A()
 *   gives the array back, x(words) matches a search);
 * 6 the UTM latitude band letter u(lat).
 */
public final class g_2 implements GpsStatusRegistrar {
    public final int d;
    public Object e;
    public Object f;
    public Object g;
    public Object h;

    public g_2(int d) {
        this.d = d;
        if (d == 4) {
            h = new GpsSatelliteListener(this);
        }
    }

    /** An empty record of kind d; the flag is not used. */
    public g_2(int d, boolean unused) {
        this(d);
    }

    /** Parses a metadata array; missing trailing values stay null. */
    public static g_2 B(String[] values) {
        g_2 record = new g_2(5, false);
        if (values.length > 0) record.e = values[0];
        if (values.length > 1) record.f = values[1];
        if (values.length > 2) record.g = values[2];
        if (values.length > 3) record.h = values[3];
        return record;
    }

    /** The record as the four-value array that the meta map stores. */
    public String[] A() {
        return new String[]{(String) e, (String) f, (String) g, (String) h};
    }

    /**
     * True when every word (already NFKC-normalized and lowercased) occurs in the name or the
     * memo, normalized the same way.
     */
    public boolean x(String[] words) {
        String text = normalize((String) e) + "\n" + normalize((String) f);
        for (String word : words) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static String normalize(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.getDefault());
    }

    /** UTM latitude band: C to X in 8-degree bands from 80S (X reaches 84N), A/Z beyond. */
    public String u(double lat) {
        if (lat < -80) return "A";
        if (lat > 84) return "Z";
        int band = Math.min((int) Math.floor((lat + 80) / 8), 19);
        return String.valueOf("CDEFGHJKLMNPQRSTUVWX".charAt(band));
    }

    @Override
    public void register(LocationManager manager, ViewAdapter callback) {
        e = manager;
        f = callback;
        manager.addGpsStatusListener((GpsStatus.Listener) h);
    }

    @Override
    public void unregister(LocationManager manager) {
        manager.removeGpsStatusListener((GpsStatus.Listener) h);
    }
}
