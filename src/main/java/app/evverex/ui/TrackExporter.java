/*
 * Exports recorded track points and waypoints as GPX, KML and a tab-separated upload file,
 * alongside helpers for runtime permissions, group files, time-based query tokens and form posts.
 * Each file writer opens a stream in the share directory and hands it to a matching write method.
 * That method builds XML in a StringBuilder, writes it out every 200 points, and reports success
 * so the caller can return the path or null. Group data lives in group.tsv: readGroupMap reads it
 * ordered by its third column, and saveGroups rewrites it whole. generateRandomToken encodes the
 * current second into a query string, and isRecentSignedQuery decodes one and checks that it lies
 * within a minute of now.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChizroidLinkProvider;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.SdCardManageAct;

import util.StringUtil;
import sync.GroupEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import androidx.core.app.ActivityCompat;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so every method is called on the class itself.
 */
public abstract class TrackExporter {

    /**
     * Runtime permission names for Bluetooth scanning, advertising and connecting, kept as one
     * array so it can be handed whole to a permission request.
     */
    public static final String[] bluetoothPermissions = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT",
    };

    // true: notifications are disabled and the dialog was shown
    public static boolean ensureNotificationsEnabled(Activity activity, int requestCode) {
        // Request code 108 selects the first message; any other code gets the second.
        final String ncMsg = activity.getString(
                requestCode == 108 ? R.string.rpu_notification_1 : R.string.rpu_notification_2);

        // Below API 33 the method returns false at once and shows no dialog. From 33 on, the
        // dialog appears only when NotificationManager reports notifications as off.
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.areNotificationsEnabled()) return false;
        } else {
            return false;
        }

        // The dismiss listener gets the activity and request code and is attached after show(). It
        // fires however the dialog is closed, not only through the OK button.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rpu_rp_necessary_t)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(ncMsg)
                .setPositiveButton(R.string.dialog_ok, new ClickHandler(27))
                .show();
        dialog.setOnDismissListener(new PermissionRequestListener(activity, requestCode));
        return true;
    }

    /**
     * Shows the explanation as a long toast when one is given, then asks for all listed
     * permissions under requestCode, which comes back in the result callback. permissions must
     * hold at least one entry, because the first is read before the request.
     */
    public static void requestPermissionsWithRationale(Activity activity, String[] permissions, String explain, int requestCode) {
        if (!TextUtils.isEmpty(explain)) {
            Toast.makeText(activity, explain, Toast.LENGTH_LONG).show();
        }

        String firstPermission = permissions[0];
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, firstPermission);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static Long lastUploadTime;

    /**
     * Resolves the URI's last path segment under a fixed directory that need not exist, and
     * requires the canonical result to stay beneath it. A plain name such as a.gpx passes, while a
     * segment such as .. resolves to / and throws IllegalArgumentException. A getCanonicalPath
     * failure is rethrown as IllegalArgumentException too.
     */
    public static void checkSafeFileName(Uri uri) {
        File baseDir = new File("/notexist", uri.getLastPathSegment());
        String p;
        try {
            p = baseDir.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!p.startsWith("/notexist")) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Writes one trkseg element with a trkpt per point to out and flushes it; the caller writes
     * the surrounding trk element. Points are built in a StringBuilder and written in batches of
     * 200, so memory stays bounded on long tracks.
     */
    public static void writeGpxTrackSegment(OutputStream out, List<TrackPoint> points, boolean isYtx, boolean isChizroid) throws IOException {
        Time t = new Time();
        // Timestamps are rendered in UTC, so the format3339 output ends in Z.
        t.switchTimezone("UTC");

        byte[] dataToSave = "<trkseg>\n".getBytes();
        out.write(dataToSave, 0, dataToSave.length);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            TrackPoint p = points.get(i);
            t.set(p.time);
            String timeStr = t.format3339(false);
            // format3339 includes milliseconds. When they are zero the suffix is shortened, so
            // T01:02:03.000Z becomes T01:02:03Z; nonzero milliseconds are kept.
            timeStr = timeStr.replace(".000Z", "Z");
            // Coordinates are stored as integer millionths of a degree, and dividing by a float
            // gives degrees. For example, 35681234 becomes about 35.68123, within float precision.
            sb.append("<trkpt lat=\"").append(String.valueOf(p.latitudeE6 / 1E6f))
                    .append("\" lon=\"").append(String.valueOf(p.longitudeE6 / 1E6f)).append("\">");
            sb.append("<ele>").append(p.altitude).append("</ele>");
            sb.append("<time>").append(timeStr).append("</time>");

            if (isChizroid) {
                // extra2 holds the signal level plus one, so 0 means no reading and a stored 3 is
                // written as 2.
                if (p.extra2 > 0) {
                    sb.append("<extensions>")
                            .append("<chizroid:mobile_signal>").append(p.extra2 - 1).append("</chizroid:mobile_signal>")
                            .append("</extensions>");
                }
            }

            if (isYtx) {
                // ratio is scaled by 10000 and truncated, so 0.12345 becomes 1234.
                int speedPer = (int) (p.ratio * 10000d);
                // Eight comma-separated fields in a fixed order; anything reading ytx must keep
                // the same order and count.
                sb.append("<ytx>")
                        .append(p.speedType).append(",")
                        .append(p.sensorFlag).append(",")
                        .append(p.sequence).append(",")
                        .append(speedPer).append(",")
                        .append(p.extra1).append(",")
                        .append(p.flagged ? "1" : "0").append(",")
                        .append(p.extra2).append(",")
                        .append(p.extra3)
                        .append("</ytx>");
            }

            sb.append("</trkpt>").append('\n');

            // Writes after indexes 199, 399 and so on, which is every 200 points; the remainder is
            // written after the loop.
            if (i % 200 == 199) {
                dataToSave = sb.toString().getBytes();
                out.write(dataToSave, 0, dataToSave.length);
                sb = new StringBuilder();
            }
        }
        if (sb.length() > 0) {
            dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);
        }

        dataToSave = "</trkseg>\n".getBytes();
        out.write(dataToSave, 0, dataToSave.length);
        out.flush();
    }


    /**
     * Reads the private ui file one entry per line, skipping blank lines and lines that
     * GroupEntry.parse rejects. A missing file yields Collections.emptyList(), which cannot be
     * modified.
     */
    public static List<GroupEntry> loadUiList(Context context) {
        File file = new File(context.getDir("abc", Context.MODE_PRIVATE), "ui");
        if (file.exists()) {
            String str = FileUtil.readFileText(file);
            ArrayList<GroupEntry> result = new ArrayList<>();
            String[] lines = TextUtils.split(str, "\n");
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) continue;
                GroupEntry p = GroupEntry.parse(line);
                if (p != null) {
                    result.add(p);
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Appends by reading the whole list, adding the new entries and rewriting the file. Null or
     * empty input writes nothing.
     */
    public static void appendToUiList(Context ctx, List<GroupEntry> deltaList) {
        if (deltaList == null || deltaList.isEmpty()) return;

        List<GroupEntry> list;
        List<GroupEntry> origList = loadUiList(ctx);
        // The loaded list may be the immutable emptyList, so addAll is avoided here and deltaList
        // is written as it is.
        if (origList.isEmpty()) {
            list = deltaList;
        } else {
            origList.addAll(deltaList);
            list = origList;
        }

        String text = GroupEntry.toLines(list);
        try {
            File file = new File(ctx.getDir("abc", Context.MODE_PRIVATE), "ui");
            // false means overwrite, so the file ends up holding the old and new entries together.
            // A full disk is ignored, and in that case the new entries are not stored.
            FileUtil.writeText(file, text, false);
        } catch (NoSpaceException e) {
            // ignore
        }
    }

    /**
     * Appends a KML Folder with one Placemark per waypoint to sb; nothing is written to a stream
     * here.
     */
    public static void appendKmlWaypointFolder(StringBuilder sb, List<LogRecord> waypoints) {
        Time t = new Time();
        t.switchTimezone("UTC");

        sb.append("<Folder><name>Waypoints</name>\n");
        for (int i = 0; i < waypoints.size(); i++) {
            LogRecord l = waypoints.get(i);
            t.set(l.timestamp);
            String timeStr = t.format3339(false);
            timeStr = timeStr.replace(".000Z", "Z");

            sb.append("<Placemark>\n");

            // Replacing ]]> keeps the title from closing the CDATA section early; the note below
            // gets the same treatment.
            sb.append("<name><![CDATA[").append(l.title.replace("]]>", "]]&gt;"))
                    .append("]]></name>\n");

            if (!TextUtils.isEmpty(l.note)) {
                sb.append("<description><![CDATA[").append(l.note.replace("]]>", "]]&gt;"))
                        .append("]]></description>\n");
            }

            sb.append("<TimeStamp><when>").append(timeStr).append("</when></TimeStamp>\n");

            // ExtendedData is emitted only when at least one Data entry was collected. A photo key
            // is added for index 2, and an icon id for any type other than -1.
            StringBuilder sbData = new StringBuilder();
            if (l.index == 2) {
                sbData.append("<Data name=\"photoFileKey\"><value>").append(l.timestamp).append("</value></Data>\n");
            }
            if (l.type != -1) {
                sbData.append("<Data name=\"iconId\"><value>").append(l.type).append("</value></Data>\n");
            }
            if (sbData.length() > 0) {
                sb.append("<ExtendedData>\n")
                        .append(sbData)
                        .append("</ExtendedData>\n");
            }

            sb.append("<Point><coordinates>").append(l.latitude)
                    .append(",").append(l.longitude).append("</coordinates></Point>\n");
            sb.append("</Placemark>\n");

        }
        sb.append("</Folder>\n");
    }

    /**
     * Returns a time-dependent query string such as ?fa4, or an empty string below API 21.
     */
    public static String buildCacheBuster() {
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        return "?" + generateRandomToken();
    }

    /**
     * With 1000 seconds and n = 4, t / n = 250 gives fa, so the token is fa4. isRecentSignedQuery
     * reverses this encoding.
     */
    public static String generateRandomToken() {
        // Math.random() * 15 lies in [0, 15), so n runs from 1 to 15 and always fits in one hex
        // digit.
        int n = (int) (Math.random() * 15) + 1; // 1-15
        long t = System.currentTimeMillis() / 1000;
        // seconds divided by n, followed by n as the last hex digit
        return Long.toHexString(t / n) + Long.toHexString(n);
    }

    /**
     * The SD path comes from SdCardManageAct. Otherwise the path is the app-private rec directory,
     * which getDir creates if it is absent.
     */
    public static String getRecordDir(Context context, boolean isSd) {
        if (isSd) {
            return SdCardManageAct.getSdCardDir(context);
        } else {
            return context.getDir("rec", Context.MODE_PRIVATE).getAbsolutePath();
        }
    }

    public static File getGroupFile(Context ctx) {
        // group.tsv sits in the record directory, on the SD card or in private storage as
        // RecordStorage.isYahooCacheOnSd decides.
        String dir = getRecordDir(ctx, RecordStorage.isYahooCacheOnSd(ctx));
        return new File(StringUtil.join(StringUtil.trimSlash(dir), File.separator, "group.tsv"));
    }

    /**
     * Returns two index-aligned lists, group ids and names, in the order readGroupMap gives. When
     * group.tsv has no valid rows, groups 0 to 4 are used, named by KukanAct.groupNameFor, and
     * nothing is written back.
     */
    public static SerialPair loadGroupList(Context context) {
        List<Integer> gnoList = new ArrayList<>();
        List<String> gnoStringList = new ArrayList<>();

        LinkedHashMap<Integer, String[]> metaData;
        metaData = readGroupMap(getGroupFile(context));
        if (metaData.size() > 0) {
            logRecorderDebug("metaData.size=" + metaData.size());
            for (Map.Entry<Integer, String[]> entry : metaData.entrySet()) {
                Integer key = entry.getKey();
                String[] value = entry.getValue();
                // value[0] is the name, because readGroupMap stores the name first and the icon id
                // second.
                gnoStringList.add(value[0]);
                gnoList.add(key);
                logRecorderDebug("gnoList.added:" + key);
            }
        } else {
            logRecorderDebug("metaData is null. apply default groups");
            for (int i = 0; i < 5; i++) {
                gnoStringList.add(KukanAct.groupNameFor(context, i));
                gnoList.add(i);
                logRecorderDebug("gnoList.added:" + i);
            }
        }

        // Both lists are ArrayLists, which implement Serializable, so the casts hold.
        return new SerialPair((java.io.Serializable) gnoList, (java.io.Serializable) gnoStringList);
    }

    // accepts queries made by generateRandomToken within the last minute
    public static boolean isRecentSignedQuery(Uri uri) {
        String q = uri.getQuery();
        // Stays false when the query is null, empty or not hex, because the parse then throws and
        // the exception is caught.
        boolean isValidQuery = false;
        try {
            long now = System.currentTimeMillis() / 1000;
            // The last character is n and the rest is seconds divided by n, in hex. For fa4, n = 4
            // and t = 250, so t becomes 1000. Integer division in the token makes the rebuilt time
            // up to n - 1 seconds early.
            int n = Integer.parseInt(q.substring(q.length() - 1), 16);
            long t = Long.parseLong(q.substring(0, q.length() - 1), 16);
            t *= n;
            // abs accepts times up to 60 seconds ahead as well as behind.
            long diff = Math.abs(now - t);
            isValidQuery = diff < 60;
        } catch (Exception e) {
            // ignore
        }
        return isValidQuery;
    }

    /**
     * True when there is at least one result and the first one is granted; later entries are not
     * examined. An empty array, as from a cancelled request, gives false.
     */
    public static boolean allPermissionsGranted(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes points as a single-segment GPX file, overwriting gpxFile, and returns its absolute
     * path on success. Any exception, or a false from writeGpx, yields null. Both streams are
     * closed either way, the buffered one before the file stream it wraps.
     */
    public static String writeGpxFile(Context context, String title, String desc, File gpxFile,
                                      List<TrackPoint> points, boolean isV3, boolean isChizroid,
                                      String apn, List<LogRecord> waypoints) {
        // singletonList wraps the points as one segment for writeGpx.
        List<List<TrackPoint>> trackParts = Collections.singletonList(points);
        String ret = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            fos = new FileOutputStream(gpxFile.getAbsolutePath(), false);
            out = new BufferedOutputStream(fos);
            if (writeGpx(context, title, desc, out, trackParts,
                    isV3, isChizroid, apn, waypoints)) {
                ret = gpxFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            FileUtil.closeBufferedStream(out);
            FileUtil.closeFileStream(fos);
        }
        return ret;
    }

    /**
     * Saves into the share directory given by ExternalUtil, with no description and without the
     * ytx fields.
     */
    public static String saveGpxToDataDir(Context context, String title, String fileName,
                                          ArrayList<TrackPoint> points, boolean isChizroid,
                                          String apn, List<LogRecord> waypoints) {
        String dir = ExternalUtil.getShareDir(context);
        File gpxFile = new File(StringUtil.join(StringUtil.trimSlash(dir), File.separator, fileName));
        return writeGpxFile(context, title, null, gpxFile, points, false,
                isChizroid, apn, waypoints);
    }

    /**
     * Writes a complete GPX 1.1 document: the header and track metadata, then one trkseg per list
     * via writeGpxTrackSegment, then the waypoints. title and waypoints must not be null. Returns
     * false only on NoSpaceException; other IOExceptions reach the caller.
     */
    public static boolean writeGpx(Context context, String title, String description, OutputStream out,
                                   List<List<TrackPoint>> segmentPoints, boolean isV3, boolean isChizroid,
                                   String apn, List<LogRecord> waypoints) throws IOException {
        Time t = new Time();
        t.switchTimezone("UTC");

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<gpx version=\"1.1\" creator=\"Yamatabi logger for Android\"\n")
                    .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n")
                    .append("xmlns=\"http://www.topografix.com/GPX/1/1\"\n")
                    .append("xmlns:chizroid=\"http://www.mapapp.example/ns/gpx\"\n")
                    .append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\n")
                    .append(" http://www.mapapp.example/ns/gpx http://www.mapapp.example/ns/gpx.xsd\">\n")
                    .append("<trk>\n");

            sb.append("<name><![CDATA[").append(title.replace("]]>", "]]&gt;"))
                    .append("]]></name>\n");
            if (!TextUtils.isEmpty(description)) {
                sb.append("<desc><![CDATA[").append(description.replace("]]>", "]]&gt;"))
                        .append("]]></desc>\n");
            }
            // The APN extension is written only when isChizroid is set and apn is non-empty.
            if (isChizroid && !TextUtils.isEmpty(apn)) {
                sb.append("<extensions>\n<chizroid:mobile_apn>").append(apn)
                        .append("</chizroid:mobile_apn>\n</extensions>\n");
            }

            // The header must reach out before the segments, because writeGpxTrackSegment writes
            // to out directly.
            byte[] dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);

            sb = new StringBuilder();
            for (List<TrackPoint> points : segmentPoints) {
                writeGpxTrackSegment(out, points, isV3, isChizroid);
            }
            // The closing trk tag waits in sb and goes out with the waypoints or with the final
            // closing tag.
            sb.append("</trk>\n");

            if (!waypoints.isEmpty()) {
                dataToSave = sb.toString().getBytes();
                out.write(dataToSave, 0, dataToSave.length);
                sb = new StringBuilder();

                String timeStr;
                for (int i = 0; i < waypoints.size(); i++) {
                    LogRecord l = waypoints.get(i);
                    t.set(l.timestamp);
                    timeStr = t.format3339(false);
                    timeStr = timeStr.replace(".000Z", "Z");

                    sb.append("<wpt lat=\"").append(l.longitude)
                            .append("\" lon=\"").append(l.latitude)
                            .append("\">");
                    sb.append("<time>").append(timeStr).append("</time>");
                    sb.append("<name><![CDATA[").append(l.title.replace("]]>", "]]&gt;"))
                            .append("]]></name>");

                    if (!TextUtils.isEmpty(l.note)) {
                        sb.append("<desc><![CDATA[").append(l.note.replace("]]>", "]]&gt;"))
                                .append("]]></desc>");
                    }

                    if (l.type != -1) {
                        sb.append("<sym>").append(l.type).append("</sym>");
                    }

                    sb.append("</wpt>\n");
                }
            }

            sb.append("</gpx>\n");
            dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);
            out.flush();
            logRecorderDebug("saved gpx to OS");
        } catch (NoSpaceException e) {
            // The message is posted to the UI thread only when the context is an Activity; other
            // callers get just the false result.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new VibrateToastTask(context, 1));
            }
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as writeGpxFile for a KML file with one Placemark per point in the
     * share directory, returning the path or null.
     */
    public static String writeKmlFile(Context context, String title, String fileName,
                                      ArrayList<TrackPoint> points, boolean isChizroid,
                                      String apn, List<LogRecord> waypoints) {
        String dir = ExternalUtil.getShareDir(context);
        File kmlFile = new File(StringUtil.join(StringUtil.trimSlash(dir), File.separator, fileName));
        String ret = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            fos = new FileOutputStream(kmlFile.getAbsolutePath(), false);
            out = new BufferedOutputStream(fos);
            if (writeKml(context, title, out, points, isChizroid, apn, waypoints)) {
                ret = kmlFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            FileUtil.closeBufferedStream(out);
            FileUtil.closeFileStream(fos);
        }
        return ret;
    }

    /**
     * Writes each point as its own numbered Placemark with local date and time, a UTC timestamp,
     * extended sensor data and coordinates. points must be non-empty. When there are waypoints,
     * the placemarks sit in a Folder that is closed before a separate waypoint folder starts.
     */
    public static boolean writeKml(Context context, String title, OutputStream out,
                                   ArrayList<TrackPoint> points, boolean isChizroid,
                                   String apn, List<LogRecord> waypoints) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
                .append("<Document>\n");
        if (!waypoints.isEmpty()) {
            sb.append("<Folder>\n");
        }

        sb.append("<name><![CDATA[").append(title.replaceAll("]]>", "]]&gt;"))
                .append("]]></name>\n");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String desc = context.getString(R.string.rd_kml_desc,
                sdf.format(new Date(points.get(0).time)),
                sdf.format(new Date(((TrackPoint) StringUtil.getAt(1, points)).time)));
        sb.append("<description><![CDATA[").append(desc).append("]]></description>\n");
        if (isChizroid && !TextUtils.isEmpty(apn)) {
            sb.append("<ExtendedData><Data name=\"mobile_apn\"><value>")
                    .append(apn)
                    .append("</value></Data></ExtendedData>\n");
        }

        byte[] dataToSave;
        try {
            dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);

            sb = new StringBuilder();
            // utcTime gives the TimeStamp in UTC, while workTime uses the default zone for the
            // readable description.
            Time utcTime = new Time("UTC");
            Time workTime = new Time();
            for (int i = 0; i < points.size(); i++) {
                TrackPoint p = points.get(i);
                sb.append("<Placemark>\n");
                sb.append(" <name>").append(String.valueOf(i + 1)).append("</name>\n");

                workTime.set(p.time);
                String datetime = workTime.format3339(false);
                // In a format3339 string, characters 0 to 9 are the date and 11 to 18 are the time
                // after the T.
                String d = datetime.substring(0, 10);
                String t = datetime.substring(11, 19);
                String ratio = "";
                // ratio is shown as pressure in hPa, and only when it is positive.
                if (p.ratio > 0) {
                    ratio = " " + p.ratio + "hPa";
                }
                sb.append(" <description>").append(d).append(" ").append(t).append(ratio)
                        .append("</description>\n");

                utcTime.set(p.time);
                String timeStr = utcTime.format3339(false);
                timeStr = timeStr.replace(".000Z", "Z");
                sb.append(" <TimeStamp><when>").append(timeStr).append("</when></TimeStamp>\n");

                StringBuilder sbData = new StringBuilder();
                if (p.ratio > 0) {
                    sbData.append("<Data name=\"pressure\"><value>")
                            .append(p.ratio).append("</value></Data>\n");
                }
                if (p.extra1 > 0) {
                    sbData.append("<Data name=\"battery\"><value>")
                            .append(p.extra1).append("</value></Data>\n");
                }
                // Signal is written minus one, as in the GPX export, so 0 means no reading.
                if (isChizroid && p.extra2 > 0) {
                    sbData.append("<Data name=\"mobile_signal\"><value>")
                            .append(p.extra2 - 1).append("</value></Data>\n");
                }
                if (sbData.length() > 0) {
                    sb.append("<ExtendedData>\n")
                            .append(sbData)
                            .append("</ExtendedData>\n");
                }

                // KML orders coordinates as longitude, latitude, altitude.
                sb.append(" <Point><coordinates>").append(String.valueOf(p.longitudeE6 / 1E6f))
                        .append(",").append(String.valueOf(p.latitudeE6 / 1E6f))
                        .append(",").append(p.altitude)
                        .append("</coordinates></Point>\n");

                sb.append("</Placemark>\n");

                // The buffer is written after every 200 placemarks, and the tail goes out with the
                // closing tags.
                if (i % 200 == 199) {
                    // flush
                    dataToSave = sb.toString().getBytes();
                    out.write(dataToSave, 0, dataToSave.length);
                    sb = new StringBuilder();
                }
            }

            // The points folder must be closed before the waypoint folder is appended, so that
            // both sit as siblings under Document.
            if (!waypoints.isEmpty()) {
                sb.append("</Folder>\n");
                appendKmlWaypointFolder(sb, waypoints);
            }

            sb.append("</Document>\n");
            sb.append("</kml>\n");

            dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);

            out.flush();
        } catch (NoSpaceException e) {
            // Unlike writeGpx, the toast is shown directly on the calling thread.
            Toast.makeText(context, NoSpaceException.getNoSpaceMessage(context), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as writeKmlFile, but writes a single-line track KML.
     */
    public static String writeTrackKmlFile(Context context, String title, String fileName,
                                           ArrayList<TrackPoint> points, int color,
                                           boolean incTime, List<LogRecord> waypoints) {
        String dir = ExternalUtil.getShareDir(context);
        File kmlFile = new File(StringUtil.join(StringUtil.trimSlash(dir), File.separator, fileName));
        String ret = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            fos = new FileOutputStream(kmlFile.getAbsolutePath(), false);
            out = new BufferedOutputStream(fos);
            if (writeTrackKml(context, title, out, points, color, incTime, waypoints)) {
                ret = kmlFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            FileUtil.closeBufferedStream(out);
            FileUtil.closeFileStream(fos);
        }
        return ret;
    }

    /**
     * Writes the whole track as one styled Placemark: a gx:Track with times when incTime is set,
     * otherwise a plain LineString. points must be non-empty, since the description uses the times
     * of the first and last points.
     */
    public static boolean writeTrackKml(Context context, String title, OutputStream out,
                                        ArrayList<TrackPoint> points, int color, boolean incTime,
                                        List<LogRecord> waypoints) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
                    .append("<Document>\n");

            if (!waypoints.isEmpty()) {
                sb.append("<Folder>\n");
            }

            // The style id is unique per second of export time: evverex_t_ followed by
            // yyyyMMddHHmmss.
            String styleId = "evverex_t_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // KML colors are aabbggrr, so red and blue are swapped. Opaque red 0xFFFF0000 becomes
            // argb(255, 0, 0, 255) = 0xFF0000FF and is written as ff0000ff.
            sb.append("<Style id=\"").append(styleId).append("\"><LineStyle>\n")
                    .append("<color>").append(
                            Integer.toHexString(Color.argb(
                                    Color.alpha(color),
                                    Color.blue(color),
                                    Color.green(color),
                                    Color.red(color)
                            ))
                    ).append("</color><width>4</width>\n")
                    .append("</LineStyle></Style>\n");

            sb.append("<Placemark>\n");
            sb.append("<name><![CDATA[").append(title.replaceAll("]]>", "]]&gt;"))
                    .append("]]></name>\n");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String desc = context.getString(R.string.rd_kml_desc,
                    sdf.format(new Date(points.get(0).time)),
                    sdf.format(new Date(points.get(points.size() - 1).time)));
            sb.append("<description><![CDATA[").append(desc).append("]]></description>\n")
                    .append("<styleUrl>#").append(styleId).append("</styleUrl>\n");

            byte[] dataToSave;
            // absolute makes viewers read each altitude as height above sea level.
            String altitudeMode = "absolute";

            // gx:Track wants all when elements first and then all gx:coord elements in the same
            // order, hence two passes over the points.
            if (incTime) {
                // timestamp mode
                sb.append("<gx:Track>\n")
                        .append("<altitudeMode>").append(altitudeMode).append("</altitudeMode>\n");

                dataToSave = sb.toString().getBytes();
                out.write(dataToSave, 0, dataToSave.length);
                sb = new StringBuilder();

                Time waypointTime = new Time();
                waypointTime.switchTimezone("UTC");
                for (int i = 0; i < points.size(); i++) {
                    TrackPoint p = points.get(i);
                    waypointTime.set(p.time);
                    String timeStr = waypointTime.format3339(false);
                    timeStr = timeStr.replace(".000Z", "Z");
                    sb.append("<when>").append(timeStr).append("</when>\n");

                    // flush every 200 points
                    if (i % 200 == 199) {
                        dataToSave = sb.toString().getBytes();
                        out.write(dataToSave, 0, dataToSave.length);
                        sb = new StringBuilder();
                    }
                }
                // Writes the rest of the when list before the coordinate list starts.
                if (sb.length() > 0) {
                    dataToSave = sb.toString().getBytes();
                    out.write(dataToSave, 0, dataToSave.length);
                    sb = new StringBuilder();
                }

                for (int i = 0; i < points.size(); i++) {
                    TrackPoint p = points.get(i);
                    // gx:coord separates values with spaces, whereas LineString coordinates use
                    // commas.
                    sb.append("<gx:coord>")
                            .append(String.valueOf(p.longitudeE6 / 1E6f))
                            .append(" ").append(String.valueOf(p.latitudeE6 / 1E6f))
                            .append(" ").append(p.altitude)
                            .append("</gx:coord>\n");

                    // flush every 200 points
                    if (i % 200 == 199) {
                        dataToSave = sb.toString().getBytes();
                        out.write(dataToSave, 0, dataToSave.length);
                        sb = new StringBuilder();
                    }
                }
                if (sb.length() > 0) {
                    dataToSave = sb.toString().getBytes();
                    out.write(dataToSave, 0, dataToSave.length);
                    sb = new StringBuilder();
                }
                sb.append("</gx:Track>\n");
            } else {
                // line string without timestamps
                sb.append("<LineString>\n")
                        .append("<altitudeMode>").append(altitudeMode).append("</altitudeMode>\n")
                        .append("<coordinates>\n");

                dataToSave = sb.toString().getBytes();
                out.write(dataToSave, 0, dataToSave.length);
                sb = new StringBuilder();

                for (int i = 0; i < points.size(); i++) {
                    TrackPoint p = points.get(i);
                    sb.append(String.valueOf(p.longitudeE6 / 1E6f)).append(",")
                            .append(String.valueOf(p.latitudeE6 / 1E6f)).append(",")
                            .append(p.altitude)
                            .append("\n");

                    // flush every 200 points
                    if (i % 200 == 199) {
                        dataToSave = sb.toString().getBytes();
                        out.write(dataToSave, 0, dataToSave.length);
                        sb = new StringBuilder();
                    }
                }
                if (sb.length() > 0) {
                    dataToSave = sb.toString().getBytes();
                    out.write(dataToSave, 0, dataToSave.length);
                    sb = new StringBuilder();
                }
                sb.append("</coordinates>\n");
                sb.append("</LineString>\n");
            }

            sb.append("</Placemark>\n");
            // As in writeKml, the Placemark folder closes before the waypoint folder is appended.
            if (!waypoints.isEmpty()) {
                sb.append("</Folder>\n");
                appendKmlWaypointFolder(sb, waypoints);
            }
            sb.append("</Document>\n");
            sb.append("</kml>\n");

            dataToSave = sb.toString().getBytes();
            out.write(dataToSave, 0, dataToSave.length);

            out.flush();

        } catch (NoSpaceException e) {
            Toast.makeText(context, NoSpaceException.getNoSpaceMessage(context), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Parses group.tsv rows of id, name and icon id; rows without exactly three tab-separated
     * columns are skipped. A non-numeric id or icon id throws NumberFormatException, and an empty
     * file gives an empty map.
     */
    public static LinkedHashMap<Integer, String[]> readGroupMap(File groupFile) {
        String groupData = FileUtil.readFileText(groupFile);
        if (groupData.length() == 0) return new LinkedHashMap<>();

        TreeMap<Long, String[]> map = new TreeMap<>();
        String[] rows = groupData.split("\n");
        for (int i = 0; i < rows.length; i++) {
            String[] cols = rows[i].split("\t");
            if (cols.length != 3) continue;
            // The sort key puts the icon id in the high 32 bits and the row index in the low bits,
            // so rows sort by icon id and then by file position. Rows (3, A, 1) at index 0 and (1,
            // B, 0) at index 1 get keys 4294967296 and 1, so B comes first.
            map.put(((long) Integer.parseInt(cols[2]) << 32) + i, new String[]{cols[0], cols[1], cols[2]});
        }

        LinkedHashMap<Integer, String[]> ret = new LinkedHashMap<>();
        for (String[] row : map.values()) {
            // If an id appears twice, the later row's name and icon replace the earlier ones but
            // keep the earlier position.
            ret.put(Integer.valueOf(row[0]), new String[]{row[1], row[2]});
        }
        return ret;
    }

    /**
     * Rewrites group.tsv with one line of id, name and icon id per entry, in the map's iteration
     * order. readGroupMap reorders the rows by icon id when reading.
     */
    public static void saveGroups(Context context, Map<Integer, String[]> groupMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String[]> entry : groupMap.entrySet()) {
            Integer key = entry.getKey();
            String[] value = entry.getValue();
            String name = value[0];
            String iconId = value[1];
            sb.append(key)
                    .append("\t").append(name)
                    .append("\t").append(iconId)
                    .append("\n");
        }
        File f = getGroupFile(context);
        try {
            FileUtil.writeText(f, sb.toString(), false);
            // GoogleDriveBackupService is marked for a full sync only after the write succeeds.
            GoogleDriveBackupService.setFullSyncPending(context, true);
        } catch (NoSpaceException e) {
            // A full disk is not swallowed here; it surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs only when MainAct.debug is set.
     */
    public static void logPermissionDebug(String text) {
        if (MainAct.debug) Log.d("**evverex RuntimePermUtil", text);
    }

    /**
     * Logs when either Receive.debugEnabled or MainAct.debug is set.
     */
    public static void logRecorderDebug(String s) {
        if (Receive.debugEnabled || MainAct.debug)
            Log.d("**evverex Recorder", s);
    }

    /**
     * Posts params as a form-urlencoded body with the given User-Agent and returns the response
     * body as text. A null key or value fails before any request is made. A non-2xx status closes
     * the response and throws IOException carrying the code.
     */
    public static String postFormData(String urlString, String userAgent, HashMap<String, String> params) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        {
            for (Map.Entry<String, String> param : params.entrySet()) {
                String key = param.getKey();
                String value = param.getValue();
                if (key == null) throw new NullPointerException("name == null");
                if (value == null) throw new NullPointerException("value == null");
                body.add(key, value);
            }
        }

        Request req = new Request.Builder().url(urlString).header("User-Agent", userAgent).post(body.build()).build();

        OkHttpClient client;
        // The class lock ensures the client is created once, so all calls share one client and its
        // connection pool.
        synchronized (TrackExporter.class) {
            // With retries off, a failed connection surfaces as an IOException instead of being
            // retried inside OkHttp.
            if (httpClient == null) {
                // The connect and read timeouts were folded away in the minified build, so
                // OkHttp's defaults stand.
                httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
            }
            client = httpClient;
        }

        String str;

        {
            // execute() blocks on the network, so this method must run off the Android main
            // thread.
            Response response = client.newCall(req).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("res code=" + response.code());
            }
            // string() reads the body with the charset of its content type and closes it.
            str = response.body().string();
        }

        return str;
    }

    /**
     * Makes sure the SD directory exists and is writable by creating and deleting a probe file
     * named touch. Returns false and logs when either step fails.
     */
    public static boolean prepareSdCardForWrite(Context context) {
        String sdCard = SdCardManageAct.getSdCardDir(context);
        if (!new File(sdCard).exists()) {
            logRecorderDebug("prepareSdCardForWrite: Not exist:" + sdCard);
            if (!new File(sdCard).mkdirs()) {
                logRecorderDebug("prepareSdCardForWrite: mkdir failed:" + sdCard);
                return false;
            }
        }
        boolean canOutputOn = false;
        File touchFile = new File(StringUtil.join(StringUtil.trimSlash(sdCard), File.separator, "touch"));
        try {
            // Any leftover probe file is deleted first, because createNewFile returns false when
            // the file already exists.
            touchFile.delete();
            canOutputOn = touchFile.createNewFile();
            touchFile.delete();
            logRecorderDebug("prepareSdCardForWrite: create file=" + canOutputOn);
        } catch (IOException e) {
            canOutputOn = false;
            logRecorderDebug("prepareSdCardForWrite: create file failed");
        }
        if (!canOutputOn) {
            logRecorderDebug("prepareSdCardForWrite: SD card can't write");
            return false;
        }
        return true;
    }

    /**
     * Writes points to upload.tsv in the private clink directory when ChizroidLinkProvider says
     * so, or else on the SD card if it is writable. Otherwise it shows an error toast and returns
     * false.
     */
    public static boolean exportUploadTsv(Context context, List<TrackPoint> points) {
        String dir;
        if (ChizroidLinkProvider.shouldUseProvider(context)) {
            dir = context.getDir("clink", Context.MODE_PRIVATE).getAbsolutePath();
        } else if (prepareSdCardForWrite(context)) {
            dir = SdCardManageAct.getSdCardDir(context);
        } else {
            Toast.makeText(context, R.string.rd_sdcard_err, Toast.LENGTH_LONG).show();
            return false;
        }

        File dest = new File(dir, "upload.tsv");

        try {
            // 出力ファイルの作成
            FileUtil.writeText(dest, "", false);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < points.size(); i++) {
                TrackPoint point = points.get(i);
                // Each row holds, tab-separated: p plus the index, longitude, latitude, L plus the
                // time in milliseconds, altitude, an empty field, 0, 0 and extra2. The first point
                // starts p0, then its longitude.
                sb.append("p").append(i)
                        .append("\t").append(point.longitudeE6 / 1E6f)
                        .append("\t").append(point.latitudeE6 / 1E6f)
                        .append("\t").append("L")
                        .append(point.time)
                        .append("\t").append(point.altitude)
                        .append("\t").append("")
                        .append("\t").append(0)
                        .append("\t").append(0)
                        .append("\t").append(point.extra2)
                        .append("\n");

                if (i % 200 == 199) {
                    FileUtil.writeText(dest, sb.toString(), true);
                    sb = new StringBuilder();
                }
            }
            if (sb.length() > 0) {
                FileUtil.writeText(dest, sb.toString(), true);
            }
        } catch (NoSpaceException e) {
            Toast.makeText(context, NoSpaceException.getNoSpaceMessage(context), Toast.LENGTH_LONG).show();
            return false;
        } catch (Exception e) {
            Toast.makeText(context, R.string.rd_file_err, Toast.LENGTH_LONG).show();
            // Only this branch removes the partial file; after a full-disk failure the file is
            // left as written.
            dest.delete();
            return false;
        }
        return true;
    }


    /**
     * Shows the permission-needed dialog, with a different message from API 29 on, and passes
     * action to the listener attached for the dialog's dismissal.
     */
    public static void showPermissionRationale(
            Activity activity,
            Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rpu_rp_necessary_t)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(Build.VERSION.SDK_INT >= 29 ? R.string.rpu_rp_necessary_m2 : R.string.rpu_rp_necessary_m)
                .setPositiveButton(R.string.dialog_ok, new ClickHandler(26))
                .show();
        dialog.setOnDismissListener(new DismissListener2(action, 1));
    }

    /**
     * Created lazily by postFormData under the class lock and reused for every later request.
     */
    public static OkHttpClient httpClient;
}
