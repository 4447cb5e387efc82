/*
 * Parses GPX text into a GpxTrack and supplies geometry helpers for arrays of track points.
 * Parsing is plain string search. Header strings come from the first creator attribute and the
 * first name, desc and mobile_apn elements, with CDATA markers stripped and entities decoded by
 * unescapeXml. Each trkpt yields one Rfc3339Parser holding scaled coordinates plus any time, ele,
 * mobile_signal and ytx text found before the point ends. The instance helpers share state:
 * routeLengthDiff memoizes segment lengths in segmentCache, and buildPermutations draws from
 * random into the static permutations table.
 */
package app.evverex.ui;

import android.util.Log;

import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GpxUtil {
    /**
     * Must be assigned before buildPermutations runs, because the constructor only stores seed.
     */
    public Random random;
    public final long seed;
    /**
     * Length of the segment ending at each index. routeLengthDiff treats a negative entry as not
     * yet computed, so it needs at least points.length - 1 entries, each negative until it is
     * filled.
     */
    public int[] segmentCache;

    /**
     * Static, so all instances share one table, and each buildPermutations call replaces it whole.
     */
    public static int[][] permutations;

    // Turn at index: -100 when going straight on, 100 for a full reversal.
    public static int turnScore(TrackPoint[] points, int index) {
        // index must be between 1 and points.length - 2. The score is minus the cosine of the
        // angle between the incoming and outgoing steps, times 100 and truncated. A right-angle
        // turn gives 0. A repeated point makes a zero-length step, which yields NaN and so also 0.
        TrackPoint p1 = points[index - 1];
        TrackPoint p2 = points[index];
        TrackPoint p3 = points[index + 1];
        float dot = (float) (p2.latitudeE6 - p1.latitudeE6) * (p3.latitudeE6 - p2.latitudeE6) + (float) (p2.longitudeE6 - p1.longitudeE6) * (p3.longitudeE6 - p2.longitudeE6);
        float len1 = (float) Math.sqrt((double) (((p2.longitudeE6 - p1.longitudeE6) * (p2.longitudeE6 - p1.longitudeE6)) + ((p2.latitudeE6 - p1.latitudeE6) * (p2.latitudeE6 - p1.latitudeE6))));
        return -((int) ((dot / len1) / ((float) Math.sqrt((double) (((p3.longitudeE6 - p2.longitudeE6) * (p3.longitudeE6 - p2.longitudeE6)) + ((p3.latitudeE6 - p2.latitudeE6) * (p3.latitudeE6 - p2.latitudeE6))))) * 100.0f));
    }

    // Equirectangular approximation on the equatorial earth radius, in meters.
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // 0.01745329238474369 converts degrees to radians, and the east-west distance is scaled by
        // the cosine of the mean latitude. For example, two points one degree of latitude apart on
        // one meridian come out at about 111,319 m.
        double y1 = 0.01745329238474369d * lat1;
        double y2 = 0.01745329238474369d * lat2;
        double dx = (lon2 * 0.01745329238474369d) - (lon1 * 0.01745329238474369d);
        double dmy = Math.cos((y1 + y2) / 2.0d) * (dx * 6.378137E6d);
        double dmx = 6.378137E6d * (y2 - y1);
        return Math.sqrt((dmx * dmx) + (dmy * dmy));
    }

    public GpxUtil(long seed) {
        this.seed = seed;
    }

    public static String formatOneDecimal(float value) {
        // Adds 0.05 and keeps one digit after the point, which rounds to one decimal: 1.25f gives
        // "1.3". The float is widened to double first, so 2.35f, stored as slightly under 2.35,
        // gives "2.3".
        String s = String.valueOf(((double) value) + 0.05d);
        int i = s.indexOf(".");
        if (i < 0) {
            return s + ".0";
        }
        return s.substring(0, i + 2);
    }

    public static GpxTrack parseGpxFile(File gpxFile) throws WrappedException {
        try {
            // new String(byte[]) decodes with the platform default charset, whatever encoding the
            // GPX declares; both IO failures are rethrown as WrappedException.
            return parseGpxText(new String(FileUtil.readFileBytes(gpxFile)));
        } catch (FileNotFoundException e) {
            throw new WrappedException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    public static void logDebug(String message) {
        if (MainAct.debug || KukanAct.debugEnabled) {
            Log.d("**evverex GpxUtil", message);
        }
    }

    /**
     * Decodes decimal &#N; references first, then named entities. &amp; is replaced last, so
     * "&amp;lt;" gives "&lt;" and not "<".
     */
    public static String unescapeXml(String text) {
        StringBuilder out = new StringBuilder();
        byte[] pair = new byte[2];
        int start = 0;
        while (start < text.length()) {
            String s = text.substring(start, start + 1);
            // A reference is only tried when at least five characters remain. A shorter one at the
            // very end, such as "&#9;", is copied as is.
            if (start < text.length() - 4) {
                boolean match = false;
                if ("&#".equals(text.substring(start, start + 2))) {
                    // Numeric character reference, decoded as one UTF-16 unit
                    match = true;
                    // The nearest ';' after the '&' ends the reference; if none follows, match
                    // stays true and nothing is appended for this character.
                    int end = text.indexOf(";", start);
                    if (end > start) {
                        String value = text.substring(start + 2, end);
                        try {
                            int codePoint = Integer.parseInt(value);
                            // The value is split into a high and a low byte and decoded as one
                            // big-endian UTF-16 unit: "&#233;" gives bytes 0 and 233, so "é".
                            byte b = (byte) (codePoint / 256);
                            pair[0] = b;
                            pair[1] = (byte) (codePoint - (b * 256));
                            out.append(new String(pair, "UTF-16BE"));
                            // Moves start onto the ';', and the start++ at the end of the loop
                            // steps past it.
                            start += end - start;
                        } catch (NumberFormatException e) {
                            // A non-numeric value such as "&#x41;" appends only the '&'; the rest
                            // is then copied one character at a time, so the text stays as it was.
                            out.append("&");
                        } catch (UnsupportedEncodingException e) {
                            out.append("&");
                        }
                    }
                }
                if (!match) {
                    out.append(s);
                }
            } else {
                out.append(s);
            }
            start++;
        }
        String unescaped = out.toString();
        // Named entities are replaced in the whole decoded result, so "&amp;#65;" ends as "&#65;"
        // and is not decoded further.
        return unescaped.replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&minus;", "\u2212").replaceAll("&amp;", "&");
    }

    public static GpxTrack parseGpxText(String gpxValue) {
        int ti;
        GpxTrack track = new GpxTrack(0);
        int idx = gpxValue.indexOf("creator=\"");
        int j = gpxValue.indexOf("\"", idx + 9);
        // A missing attribute, or one found at index 0, is skipped; tabs become spaces.
        if (idx > 0 && j > idx) {
            String val = gpxValue.substring(idx + 9, j).replaceAll("\t", " ");
            track.creator = val;
            logDebug("creator='" + val + "'");
        }
        int idx2 = gpxValue.indexOf("<name>");
        int j2 = gpxValue.indexOf("</name>", idx2);
        // Takes the first <name> in the whole text, wherever it sits; an empty element fails j2 >
        // idx2 + 6 and leaves name unset.
        if (idx2 > 0 && j2 > idx2 + 6) {
            String val2 = unescapeXml(gpxValue.substring(idx2 + 6, j2).replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")).replaceAll("\t", " ");
            track.name = val2;
            logDebug("name='" + val2 + "'");
        }
        int idx3 = gpxValue.indexOf("<desc>");
        int j3 = gpxValue.indexOf("</desc>", idx3);
        if (idx3 > 0 && j3 > idx3 + 6) {
            String val3 = unescapeXml(gpxValue.substring(idx3 + 6, j3).replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")).replaceAll("\t", " ");
            track.desc = val3;
            logDebug("desc='" + val3 + "'");
        }
        int idx4 = gpxValue.indexOf("<chizroid:mobile_apn>");
        int idx5 = gpxValue.indexOf("</chizroid:mobile_apn>", idx4);
        if (idx4 > 0 && idx5 > idx4 + 21) {
            String val4 = unescapeXml(gpxValue.substring(idx4 + 21, idx5).replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")).replaceAll("\t", " ");
            track.mobileApn = val4;
            logDebug("mobileApn='" + val4 + "'");
        }
        List<Rfc3339Parser> result = new ArrayList<>();
        Pattern pattern = Pattern.compile("lat=\"([^\"]+)\" +lon=\"([^\"]+)\"");
        Pattern pattern2 = Pattern.compile("lon=\"([^\"]+)\" +lat=\"([^\"]+)\"");
        // Times ending in "+0900Z" are rewritten to the "+09:00" offset form before any point is
        // read, so such times reach timeText in the colon form.
        if (gpxValue.contains("+0900Z</time>")) {
            logDebug("Apply Yamanavi time patch");
            gpxValue = gpxValue.replace("+0900Z</time>", "+09:00</time>");
        }
        int i = 0;
        boolean done = false;
        // Each pass handles one "<trkpt " and moves i just past it; the loop ends when no further
        // one is found.
        while (!done && i < gpxValue.length()) {
            int trkptIndex = gpxValue.indexOf("<trkpt ", i);
            if (trkptIndex >= 0) {
                Rfc3339Parser trackPoint = new Rfc3339Parser();
                int endTag = gpxValue.indexOf(">", trkptIndex);
                if (endTag > trkptIndex) {
                    // Attributes run from after "<trkpt " to the next '>', and lat and lon may
                    // come in either order. Values are scaled by 1e6 and truncated: lat="35.5"
                    // gives month 35500000. If neither order matches, month and year keep their
                    // defaults.
                    String attrs = gpxValue.substring(7 + trkptIndex, endTag);
                    Matcher matcher = pattern.matcher(attrs);
                    if (matcher.find()) {
                        String latStr = matcher.group(1);
                        String lonStr = matcher.group(2);
                        trackPoint.month = (int) (Double.valueOf(latStr).doubleValue() * 1000000.0d);
                        trackPoint.year = (int) (Double.valueOf(lonStr).doubleValue() * 1000000.0d);
                    } else {
                        Matcher matcher2 = pattern2.matcher(attrs);
                        if (matcher2.find()) {
                            String lonStr2 = matcher2.group(1);
                            String latStr2 = matcher2.group(2);
                            trackPoint.month = (int) (Double.valueOf(latStr2).doubleValue() * 1000000.0d);
                            trackPoint.year = (int) (Double.valueOf(lonStr2).doubleValue() * 1000000.0d);
                        }
                    }
                }
                int end = trkptIndex + 7;
                int nextPt = gpxValue.indexOf("<trkpt ", end);
                int ptEnd = gpxValue.indexOf("</trkpt>", end);
                // The point ends at its </trkpt>, or at the next "<trkpt " if that comes first or
                // there is no close tag, or else at the end of the text. Child tags that start at
                // or after this bound are ignored for this point.
                if (ptEnd < 0 || (nextPt >= 0 && nextPt < ptEnd)) {
                    ptEnd = nextPt >= 0 ? nextPt : gpxValue.length();
                }
                int ti2 = gpxValue.indexOf("<time>", end);
                if (ti2 >= 0 && ti2 < ptEnd && (ti = gpxValue.indexOf("</time>", ti2)) > ti2) {
                    trackPoint.timeText = gpxValue.substring(ti2 + 6, ti);
                }
                int ti3 = gpxValue.indexOf("<ele>", end);
                if (ti3 >= 0 && ti3 < ptEnd && (ti = gpxValue.indexOf("</ele>", ti3)) > ti3) {
                    // Elevation is truncated to whole meters. A non-numeric value leaves day as
                    // it was.
                    try {
                        trackPoint.day = (int) Float.valueOf(gpxValue.substring(ti3 + 5, ti)).floatValue();
                    } catch (NumberFormatException e) {
                    }
                }
                int ti4 = gpxValue.indexOf("<chizroid:mobile_signal>", end);
                if (ti4 >= 0 && ti4 < ptEnd && (ti = gpxValue.indexOf("</chizroid:mobile_signal>", ti4)) > ti4) {
                    String signalText = gpxValue.substring(ti4 + 24, ti);
                    try {
                        // Stored one above the parsed value: a signal of 3 becomes kind 4.
                        // Non-numeric text leaves kind unchanged.
                        trackPoint.kind = (byte) (Integer.parseInt(signalText) + 1);
                    } catch (NumberFormatException e) {
                    }
                }
                int ti5 = gpxValue.indexOf("<ytx>", end);
                if (ti5 >= 0 && ti5 < ptEnd && (ti = gpxValue.indexOf("</ytx>", ti5)) > ti5) {
                    trackPoint.timeZone = gpxValue.substring(ti5 + 5, ti);
                }
                result.add(trackPoint);
                i = end;
            } else {
                done = true;
            }
        }
        Rfc3339Parser[] points = new Rfc3339Parser[result.size()];
        track.points = points;
        result.toArray(points);
        return track;
    }

    public final int routeLengthDiff(TrackPoint[] points, int startIndex, int targetLength) {
        int length = 0;
        // Sums the segments ending at indices 1 to points.length - 2 as if the point at startIndex
        // were removed. The segment into startIndex counts 0, and the next one is replaced by a
        // direct hop from startIndex - 1, so startIndex must be at least 1. Example with
        // (longitude, latitude) points P0=(0,0), P1=(0,4), P2=(3,4) and a fourth point after them:
        // startIndex 1 gives 5 instead of 4 + 3, and a targetLength of 7 returns 2.
        for (int i = 1; i < points.length - 1; i++) {
            if (i == startIndex) {
                length += 0;
            } else if (i == startIndex + 1) {
                length += (int) Math.sqrt((double) (((points[i].longitudeE6 - points[i - 2].longitudeE6) * (points[i].longitudeE6 - points[i - 2].longitudeE6)) + ((points[i].latitudeE6 - points[i - 2].latitudeE6) * (points[i].latitudeE6 - points[i - 2].latitudeE6))));
            } else {
                // Only plain neighbor-to-neighbor lengths enter the cache, because the skipped and
                // bridged indices bypass it; cached values therefore stay valid across calls with
                // other startIndex values.
                if (this.segmentCache[i] < 0) {
                    this.segmentCache[i] = (int) Math.sqrt((double) (((points[i].longitudeE6 - points[i - 1].longitudeE6) * (points[i].longitudeE6 - points[i - 1].longitudeE6)) + ((points[i].latitudeE6 - points[i - 1].latitudeE6) * (points[i].latitudeE6 - points[i - 1].latitudeE6))));
                }
                length += this.segmentCache[i];
            }
        }
        return Math.abs(targetLength - length);
    }

    public final void buildPermutations(int numPoints) {
        // Ten rows of numPoints entries each.
        permutations = (int[][]) Array.newInstance(Integer.TYPE, new int[]{10, numPoints});
        for (int i = 0; i < 10; i++) {
            boolean[] used = new boolean[numPoints];
            for (int j = 0; j < numPoints; j++) {
                used[j] = false;
            }
            int j2 = 0;
            // Draws repeat until an unused value comes up, so each row ends as a shuffle of 1 to
            // numPoints, such as {2, 3, 1} for 3. A numPoints of 0 gives empty rows and makes no
            // draws.
            while (j2 < numPoints) {
                int value = this.random.nextInt(numPoints);
                if (!used[value]) {
                    permutations[i][j2] = 1 + value;
                    used[value] = true;
                    j2++;
                }
            }
        }
    }
}
