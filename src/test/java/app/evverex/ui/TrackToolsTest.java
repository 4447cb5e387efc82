/*
 * Checks three pieces of track tooling in Robolectric. A GPX round trip runs through
 * TrackExporter.writeGpxFile and GpxUtil parsing. ThinTrackTask thins a track stored with
 * RecordStorage.writeKukanRecords. ExternalUtil.sortKukanList is run under each sort mode read
 * from the PK_KSORT preference. The helpers point and entry build bare TrackPoint and TrackEntry
 * objects, and sorted maps each sorted entry back to its title through its start time.
 */
package app.evverex.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the track tools rest on: GPX write and parse, thinning, the list's sort modes. */
@RunWith(RobolectricTestRunner.class)
public class TrackToolsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    static TrackPoint point(int latE6, int lonE6, int alt, long time) {
        TrackPoint p = new TrackPoint();
        p.latitudeE6 = latE6;
        p.longitudeE6 = lonE6;
        p.altitude = alt;
        p.time = time;
        return p;
    }

    @Test
    public void gpxWriteThenParseGivesTheSamePoints() throws Exception {
        List<TrackPoint> pts = Arrays.asList(point(35681236, 139767125, 40, 1700000000000L),
                point(35682000, 139768000, -5, 1700000061000L), point(-33856000, 151215000, 12, 1700000122000L));
        File f = new File(ctx.getCacheDir(), "rt.gpx");
        // The name holds & and <, which must be escaped in the XML and come back unchanged;
        // writeGpxFile returns the written path.
        assertEquals(f.getAbsolutePath(), TrackExporter.writeGpxFile(ctx, "Tom & Jerry <walk>", "memo", f, pts, false, false, null, new ArrayList<>()));
        GpxTrack back = GpxUtil.parseGpxFile(f);
        assertEquals("Tom & Jerry <walk>", back.name);
        Rfc3339Parser[] read = (Rfc3339Parser[]) back.points;
        assertEquals(3, read.length);
        for (int i = 0; i < 3; i++) {
            // Parsed values are compared as the code maps them: month against latitudeE6, year
            // against longitudeE6, day against altitude; E6 values may differ by 1 from decimal
            // rounding.
            assertEquals(pts.get(i).latitudeE6, read[i].month, 1);
            assertEquals(pts.get(i).longitudeE6, read[i].year, 1);
            assertEquals(pts.get(i).altitude, read[i].day);
            assertEquals(pts.get(i).time, read[i].toDate().getTime());
        }
        // lon before lat is read too; a file without points gives none
        Rfc3339Parser p = ((Rfc3339Parser[]) GpxUtil.parseGpxText("<gpx><trkpt lon=\"135.5\" lat=\"34.25\"></trkpt></gpx>").points)[0];
        // 34.25 degrees times 10^6 gives 34250000.
        assertEquals(34250000, p.month);
        assertEquals(135500000, p.year);
        assertEquals(0, ((Rfc3339Parser[]) GpxUtil.parseGpxText("<gpx></gpx>").points).length);
    }

    @Test
    public void thinningDropsStraightLinePointsFirstAndKeepsTheEnds() throws Exception {
        // straight through 1 and 3, corners at 2 and 4
        ArrayList pts = new ArrayList();
        // Offsets are in E6 units, so 1000 is 0.001 degrees; the path runs east 0, 1, 2, north 2,
        // 3, 4, then east to 5.
        int[][] ll = {{0, 0}, {0, 1000}, {0, 2000}, {1000, 2000}, {2000, 2000}, {2000, 3000}};
        for (int i = 0; i < ll.length; i++) pts.add(point(35000000 + ll[i][0], 135000000 + ll[i][1], 0, 1700000000000L + i * 1000L));
        RecordStorage.writeKukanRecords(ctx, 3, 1699999999000L, false, pts);
        // The first entry of list 3 is the track just written; its trackId names it for the
        // dialog.
        int header = ((TrackEntry) RecordStorage.readKukanList(ctx, 3).get(0)).trackId;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        MabikiOptionDialog d = new MabikiOptionDialog(act, new Handler(Looper.getMainLooper()), header, 3, new HashMap(), "t", null, 4, null, null);
        d.cancelled = true;
        ThinTrackTask task = new ThinTrackTask(d);
        // doInBackground is called directly, so thinning runs on the test thread with no executor.
        task.doInBackground(new Void[0]);
        List<TrackPoint> kept = task.thinnedPoints;
        assertEquals(2, task.removedCount);
        List<Long> at = new ArrayList<>();
        for (TrackPoint p : kept) at.add((p.time - 1700000000000L) / 1000);
        // Seconds from the first point: points 1 and 3, in the middle of straight runs, are
        // dropped, leaving 0, 2, 4 and 5, and removedCount is 2.
        assertEquals(Arrays.asList(0L, 2L, 4L, 5L), at);
    }

    static TrackEntry entry(long startSec, int durationSec) {
        TrackEntry e = new TrackEntry();
        e.startTime = new Date(startSec * 1000L);
        e.endTime = new Date((startSec + durationSec) * 1000L);
        return e;
    }

    List<String> sorted(int mode, Map names, List<TrackEntry> entries) {
        // The mode is stored in preferences because sortKukanList reads it from there, not from an
        // argument.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("PK_KSORT", mode).commit();
        ArrayList list = new ArrayList(entries);
        ExternalUtil.sortKukanList(ctx, names, list);
        List<String> out = new ArrayList<>();
        // The names map is keyed by start time in milliseconds, and slot 0 holds the title.
        for (Object o : list) out.add(((String[]) names.get(((TrackEntry) o).startTime.getTime()))[0]);
        return out;
    }

    @Test
    public void sortModes() {
        Map names = new HashMap();
        // Starts and lengths: Beta 1700000000 s for 300 s, Alpha 1700300000 s for 60 s, Gamma
        // 1700200000 s for 120 s.
        List<TrackEntry> entries = Arrays.asList(entry(1700000000L, 300), entry(1700300000L, 60), entry(1700200000L, 120));
        String[] t = {"Beta", "Alpha", "Gamma"};
        for (int i = 0; i < 3; i++) names.put(entries.get(i).startTime.getTime(), new String[]{t[i], "", null, ""});
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), sorted(2, names, entries)); // newest first (default)
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), sorted(1, names, entries)); // oldest first
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), sorted(8, names, entries)); // name
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), sorted(9, names, entries)); // name, reversed
        // Durations 300, 120 and 60 s give Beta, Gamma, Alpha; mode 10 gives the reverse.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), sorted(3, names, entries)); // longest first
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), sorted(10, names, entries)); // shortest first
        // The input order Beta, Alpha, Gamma reversed gives Gamma, Alpha, Beta.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), sorted(4, names, entries)); // the stored order reversed
    }
}
