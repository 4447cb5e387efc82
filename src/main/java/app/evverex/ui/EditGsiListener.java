package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The GSI altitude tool of the edit dialog (btnEditGsiAlt, shown for tracks that start in Japan).
 * The button's tag is the track's altitude source (TrackPoint.altitudeSource, set by
 * CityLookupTask). Source 1 means the map (GSI) altitudes are in place and every point keeps its
 * GPS altitude in extra3, so a click puts the GPS altitudes back; any other source asks the GSI
 * altitude server for every point and applies its altitudes. The track is rewritten in place: same
 * group, start time, name and memo. finalize then closes the edit dialog and reloads the list.
 */
public final class EditGsiListener implements View.OnClickListener {
    /** The preference that holds the URL of the GSI altitude server. */
    public static final String PREF_URL = "PK_GSIALT_URL";
    public static final String DEFAULT_URL = "http://gsialt.example/s/ex/altGet";
    /**
     * extra3 keeps the GPS altitude plus this offset, so a kept 0 m is not read as "nothing kept"
     * and every kept altitude (under 10000 m) stays below 20000, which altitudeSource reads as 1.
     */
    public static final int BACKUP_OFFSET = 10000;
    /** Points per request to the altitude server. */
    public static final int BULK = 100;

    public final Activity activity;
    public final ArrayList tracks;
    public final int position;
    public final Handler handler;
    public final Runnable finalize;

    /** The names map, name, memo and note are those of the other edit tools; the metadata line stays as it is. */
    public EditGsiListener(Activity activity, ArrayList tracks, int position, Handler handler, Map names, String title,
                           Runnable finalize, String memo, String note) {
        this.activity = activity;
        this.tracks = tracks;
        this.position = position;
        this.handler = handler;
        this.finalize = finalize;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        final boolean toGsi = !(tag instanceof Integer && (Integer) tag == 1);
        TrackEntry entry = (TrackEntry) tracks.get(position);
        final int trackId = entry.trackId;
        final int groupId = entry.sourceId;
        final Activity act = activity;
        final DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(act, act.getString(R.string.ca_loading));
        progress.show();
        new Thread() {
            @Override
            public void run() {
                final int newId = changeAltitudes(act, trackId, groupId, toGsi);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BackupUtils.dismissSafely(progress);
                        if (newId < 0) {
                            Toast.makeText(act, R.string.et_altchange_err, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(act, R.string.et_altchange_t_finish, Toast.LENGTH_SHORT).show();
                            finalize.run();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Puts the GSI altitudes (toGsi) or the kept GPS altitudes into the track at separator index
     * trackId of the group, and rewrites the track in place. Runs off the UI thread. Returns the
     * track's new separator index (its records move to the end of the group file), or -1 when the
     * track is empty, the server gave no answer, or the storage is full.
     */
    public static int changeAltitudes(Context ctx, int trackId, int groupId, boolean toGsi) {
        ArrayList<TrackPoint> points = RecordStorage.readRecords(ctx, trackId, groupId);
        if (points.isEmpty()) {
            return -1;
        }
        if (toGsi) {
            if (!fetchGsiAltitudes(ctx, points)) {
                return -1;
            }
        } else {
            for (TrackPoint p : points) {
                if (p.extra3 != 0) {
                    p.altitude = p.extra3 - BACKUP_OFFSET;
                    p.extra3 = 0;
                }
            }
        }
        File f = RecordStorage.getKukanFile(ctx, groupId);
        // The new copy goes after the last record; removing the old section (its separator and
        // its points) then moves it down by that many records.
        int newId = (int) (f.length() / 36) - points.size() - 1;
        long key = points.get(0).time;
        try {
            RecordStorage.writeKukanRecords(ctx, groupId, key, points.get(0).ratio > 0, points);
            RecordStorage.copyRecordsWithoutRange(ctx, trackId, groupId);
        } catch (NoSpaceException e) {
            return -1;
        } catch (FileNotFoundException e) {
            return -1;
        }
        GpsCache.deleteBitmapCache(ctx, key);
        GpsCache.deleteKdCache(ctx, trackId, groupId);
        GpsCache.deleteSpeedCache(ctx, trackId, groupId);
        GpsCache.deleteMsrCache(ctx, trackId, groupId);
        GpsCache.deleteCityCache(ctx, trackId, groupId);
        GpsCache.deleteKcCache(ctx, groupId);
        return newId;
    }

    /**
     * Asks the GSI altitude server (URL from PREF_URL) for the altitudes, BULK points a request:
     * form fields a (longitudes) and b (latitudes) in degrees, comma separated; the answer holds one
     * altitude in metres a point, colon separated, and anything not a number where the map has no
     * altitude (that point keeps its GPS altitude). Every point keeps its GPS altitude in extra3.
     * False when a request fails or the answer has the wrong count.
     */
    public static boolean fetchGsiAltitudes(Context ctx, ArrayList<TrackPoint> points) {
        String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_URL, DEFAULT_URL);
        String agent = "evverex_g " + ExternalUtil.getAppVersionName(ctx);
        for (int from = 0; from < points.size(); from += BULK) {
            int to = Math.min(points.size(), from + BULK);
            StringBuilder lons = new StringBuilder();
            StringBuilder lats = new StringBuilder();
            for (int i = from; i < to; i++) {
                if (i > from) {
                    lons.append(',');
                    lats.append(',');
                }
                lons.append(String.format(Locale.US, "%.6f", points.get(i).longitudeE6 / 1E6));
                lats.append(String.format(Locale.US, "%.6f", points.get(i).latitudeE6 / 1E6));
            }
            HashMap params = new HashMap();
            params.put("a", lons.toString());
            params.put("b", lats.toString());
            String reply = BackupUtils.postRequest(url, agent, params);
            if (reply == null) {
                return false;
            }
            String[] alts = TextUtils.split(reply.trim(), ":");
            if (alts.length != to - from) {
                return false;
            }
            for (int i = from; i < to; i++) {
                TrackPoint p = points.get(i);
                p.extra3 = p.altitude + BACKUP_OFFSET;
                try {
                    p.altitude = (int) Math.round(Double.parseDouble(alts[i - from]));
                } catch (NumberFormatException e) {
                    // no map altitude here: the GPS altitude stays
                }
            }
        }
        return true;
    }
}
