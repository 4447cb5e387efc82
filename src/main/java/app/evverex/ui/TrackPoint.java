package app.evverex.ui;

import app.evverex.util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class TrackPoint {
    public static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public int altitude;
    public long time;          // ms since epoch
    public int longitudeE6;    // decimalDegree * 1e6
    public int latitudeE6;     // decimalDegree * 1e6
    public int speedType;
    public int sensorFlag;
    public int sequence;
    public float ratio;        // stored value / 10000
    public int extra1;
    public boolean flagged;
    public int extra2;
    public int extra3;
    public int speed;          // m/h, not stored in the record; ExternalUtil.syncTrackRecords fills it
    public int distance;       // m from the first point, filled with speed

    /** Fills the fields from a comma separated record; the last two values are optional. */
    public static void parseFields(TrackPoint out, String raw) {
        // At least six values are required, otherwise indexing throws. Example: "3,1,7,2500,0,1"
        // gives ratio 0.25 and flagged true. extra2 and extra3 keep their previous values when
        // absent, which matters when the same instance is reused.
        String[] parts = raw.split(",");
        out.speedType = Integer.parseInt(parts[0]);
        out.sensorFlag = Integer.parseInt(parts[1]);
        out.sequence = Integer.parseInt(parts[2]);
        out.ratio = (float) Integer.parseInt(parts[3]) / 10000.0f;
        out.extra1 = Integer.parseInt(parts[4]);
        out.flagged = "1".equals(parts[5]);
        if (parts.length > 6) {
            out.extra2 = Integer.parseInt(parts[6]);
        }
        if (parts.length > 7) {
            out.extra3 = Integer.parseInt(parts[7]);
        }
    }

    /**
     * Samples extra3 of the first, middle, one-third and last points:
     * 0 when all are 0, 1 when all are below 20000, otherwise 2.
     */
    public static int altitudeSource(ArrayList points) {
        // The empty check must come first because every sample below indexes the list.
        if (points.isEmpty()) return 0;
        // Only four points are sampled. Example: with 9 points, indexes 0, 4, 3 and 8 are read. A
        // single-point list samples the same point four times.
        if (((TrackPoint) points.get(0)).extra3 == 0
                && ((TrackPoint) points.get(points.size() / 2)).extra3 == 0
                && ((TrackPoint) points.get(points.size() / 3)).extra3 == 0
                && ((TrackPoint) ListUtils.getFromEnd(1, points)).extra3 == 0) {
            return 0;
        }
        if (((TrackPoint) points.get(0)).extra3 < 20000
                && ((TrackPoint) points.get(points.size() / 2)).extra3 < 20000
                && ((TrackPoint) points.get(points.size() / 3)).extra3 < 20000
                && ((TrackPoint) ListUtils.getFromEnd(1, points)).extra3 < 20000) {
            return 1;
        }
        return 2;
    }
}
