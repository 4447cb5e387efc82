/*
 * Keeps the app's settings reads and its track storage in one static helper. Settings come from
 * the default SharedPreferences and from a private "run" file, and many of them are held in static
 * fields until resetPreferences drops them. Track points are 36-byte records appended to one
 * "<group>.dat" file per group, and each run of points is led by a separator record whose altitude
 * is -30000. scanKukanFile turns a file into a segment list, which readKukanList caches as text
 * through GpsCache; readRecords, copyRecordsTo and copyRecordsWithoutRange take a segment's
 * separator index to read, copy or cut that segment, and file writes and copies take the
 * RecordStorage class lock. It also formats coordinates as grid codes, estimates time to a battery
 * level, attaches files to intents and shows a battery-settings dialog.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.g_2;

import util.StringUtil;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import core.RecordCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RecordStorage
{
    /**
     * Lazy caches. A null value means the setting has not been read yet; the matching getter fills
     * the field on its first call and returns it from then on, so a changed preference is seen
     * only after resetPreferences nulls the field or the process restarts. These are plain statics
     * with no locking.
     */
    public static Integer cachedMeasureMode0;
    public static Integer cachedStorageMode;
    /**
     * Unlike the other caches, setCapacityThreshold also updates this field, so a value written
     * through that setter is seen at once.
     */
    public static Integer cachedCapacityThreshold;
    public static long cachedTimeMillis;
    public static long cachedDurationMillis;
    /**
     * Preference keys for the commands bound to volume up and volume down, one key per slot from 0
     * to 3; the two arrays line up by slot index.
     */
    public static final String[] volUpCommandKeys = {"PK_VOL_UP_CMD0", "PK_VOL_UP_CMD1", "PK_VOL_UP_CMD2b", "PK_VOL_UP_CMD3"};
    public static final String[] volDownCommandKeys = {"PK_VOL_DOWN_CMD0", "PK_VOL_DOWN_CMD1", "PK_VOL_DOWN_CMD2", "PK_VOL_DOWN_CMD3"};
    public static Boolean cachedFlagF = null;
    public static Boolean cachedSignalEnabled = null;
    public static Boolean cachedFlagH = null;
    public static Boolean cachedFlagI = null;
    public static Boolean cachedFlagJ = null;
    public static Integer cachedPageCount = null;
    public static Boolean cachedPopEnabled = null;
    public static Boolean cachedFlagM = null;
    public static Integer cachedFontSizeTitle = null;
    public static Integer cachedFontSizeDesc = null;
    public static Integer cachedFontSizePosition = null;
    public static Integer cachedFlushLimit = null;
    public static Integer cachedAlarmMode = null;
    public static Boolean cachedFlagS = null;
    public static Boolean cachedFlagT = null;
    public static Boolean cachedLocationEnabled = null;
    public static Integer cachedValueV = null;
    /** Cache of "PSNOTIFY" (show the ongoing notification). */
    public static Boolean notifyEnabledCache = null;
    /** Cache of "PANPOP" (alarm notifications pop up). */
    public static Boolean peekPopCache = null;
    /** Time of the last battery_hist check; the history is looked at once per 20 seconds. */
    public static long lastBatteryHistTime;

    /**
     * The value is stored as text, with "2" as the default. A stored value that is not a number
     * makes Integer.valueOf throw NumberFormatException to the caller, and the result is not
     * cached.
     */
    public static int getThumbnailSize(Context context) {
        String defaultValue = String.valueOf(2);
        return Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context).getString("PKKTHUM2", defaultValue));
    }

    /**
     * Run state lives in its own private "run" file under the keys p1 to p19. resetPreferences
     * clears only the default preferences, so the values here survive it.
     */
    public static SharedPreferences getRunPrefs(Context context) {
        return context.getSharedPreferences("run", Context.MODE_PRIVATE);
    }

    /**
     * Returns p2 as written by saveRunState, or 0 before any save. estimateMinutesToCapacity
     * treats it as the time of the newest run data.
     */
    public static long getLastRunTime(Context context) {
        return getRunPrefs(context).getLong("p2", 0);
    }

    /**
     * Puts all run fields through one editor and a single apply(), so they are written together
     * and asynchronously. getLastRunTime, getRunInt4 and getRunFloat7 read back p2, p4 and p7.
     */
    public static void saveRunState(Context context, long time, int p3, int p4, int p5, int p6, float distance, int kusano, int evmax) {
        SharedPreferences.Editor editor = getRunPrefs(context).edit();
        editor.putLong("p2", time);
        editor.putInt("p3", p3);
        editor.putInt("p4", p4);
        editor.putInt("p5", p5);
        editor.putInt("p6", p6);
        editor.putFloat("p7", distance);
        editor.putInt("p11", kusano);
        editor.putInt("p12", evmax);
        editor.apply();
    }

    /**
     * Returns the distance saved as p7 by saveRunState, or 0 before any save.
     */
    public static float getRunFloat7(Context context) {
        return getRunPrefs(context).getFloat("p7", 0);
    }

    public static int getRunInt4(Context context) {
        return getRunPrefs(context).getInt("p4", 0);
    }

    public static void setSelectedIndex(Context context, Integer idx) {
        SharedPreferences dfPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = dfPref.edit();
        // 未選択は-1で保存
        e.putInt("PK_KSELECT", idx == null ? -1 : idx.intValue());
        e.apply();
    }

    public static long getRunLong19(Context context) {
        return getRunPrefs(context).getLong("p19", 0);
    }

    public static boolean isRunFlag1Set(Context context) {
        return getRunPrefs(context).getBoolean("p1", false);
    }

    /**
     * Updates the cache right after apply(), so getCapacityThreshold returns the new value without
     * reading the preferences again.
     */
    public static void setCapacityThreshold(Context context, int v) {
        SharedPreferences.Editor editor = getRunPrefs(context).edit();
        editor.putInt("p9", v);
        editor.apply();
        cachedCapacityThreshold = v;
    }

    /**
     * Default 30 when p9 was never written; the value is cached after the first read.
     */
    public static int getCapacityThreshold(Context context) {
        if (cachedCapacityThreshold != null) {
            return cachedCapacityThreshold;
        }
        int v = getRunPrefs(context).getInt("p9", 30);
        cachedCapacityThreshold = v;
        return v;

    }

    public static void setRunLong8(Context context, long v) {
        SharedPreferences.Editor editor = getRunPrefs(context).edit();
        editor.putLong("p8", v);
        editor.apply();
    }

    public static void setRunInt10(Context context, int v) {
        SharedPreferences.Editor editor = getRunPrefs(context).edit();
        editor.putInt("p10", v);
        editor.apply();
    }

    public static void setRunFlags(Context context, boolean b1, boolean b3) {
        SharedPreferences.Editor editor = getRunPrefs(context).edit();
        // Packs both flags into one int, with 1 for b1 and 2 for b3. For example b1=false and
        // b3=true stores 2.
        editor.putInt("p16", (b1 ? 1 : 0) + (b3 ? 2 : 0));
        editor.apply();
    }

    public static SerialPair getResumeState(Context context) {
        int flags = getRunPrefs(context).getInt("p16", 2);
        // Unpacks p16 as setRunFlags wrote it: 3 gives (true, true) and 1 gives (true, false). The
        // default 2, used before any save, gives (false, true).
        return new SerialPair(flags % 2 == 1, flags / 2 >= 1);
    }

    /**
     * Clears every default preference and drops the cached reads of them, so the defaults apply
     * again.
     */
    public static void resetPreferences(Activity activity) {
        // commit() writes synchronously before returning, unlike the apply() calls elsewhere in
        // this class.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        // Only caches backed by the default preferences are nulled. cachedStorageMode and
        // cachedCapacityThreshold come from the "run" file, which is not cleared, so they keep
        // their values.
        cachedMeasureMode0 = null;
        cachedFlagF = null;
        cachedSignalEnabled = null;
        cachedFlagH = null;
        cachedFlagI = null;
        cachedFlagJ = null;
        cachedPageCount = null;
        cachedPopEnabled = null;
        cachedFlagM = null;
        cachedFontSizeTitle = null;
        cachedFontSizeDesc = null;
        cachedFontSizePosition = null;
        cachedFlushLimit = null;
        cachedAlarmMode = null;
        cachedFlagS = null;
        cachedFlagT = null;
        cachedLocationEnabled = null;
        cachedValueV = null;
        notifyEnabledCache = null;
        peekPopCache = null;
    }

    /**
     * This flag chooses the directory TrackExporter.getRecordDir returns. Every track, meta, temp
     * and backup path in this class is built from it, so changing the flag moves where all of them
     * are looked for.
     */
    public static boolean isYahooCacheOnSd(Context context) {
        SharedPreferences dfPref = PreferenceManager.getDefaultSharedPreferences(context);
        return dfPref.getBoolean("PK_YAHOOCACHE_USE_SD", false);
    }

    public static void setResumeTabIndex(Context context, int tIdx) {
        SharedPreferences dfPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = dfPref.edit();
        e.putInt("PK_RESUME_TABINDEX", tIdx);
        e.apply();
    }

    public static int getStorageMode(Context context) {
        // Android8.0以上では常に2
        if (cachedStorageMode != null) {
            // Once set, this cache is not reset anywhere in this class, not even by
            // resetPreferences. On releases before O, a changed p15b is therefore picked up only
            // by a new process.
            return cachedStorageMode;
        } else {
            int v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v = 2;
            } else {
                v = getRunPrefs(context).getInt("p15b", 2);
            }
            cachedStorageMode = v;
            return cachedStorageMode;
        }
    }

    public static boolean isStorageModeTwo(Context context) {
        return getStorageMode(context) == 2;

   }

    /**
     * Caches only index 0 of getMeasureModes, and getMeasureModes itself reads all four values
     * fresh on every call. The debug log line fires on each cache hit while either debug flag is
     * on.
     */
    public static int getMeasureMode0(Context context) {
        if (cachedMeasureMode0 != null) {
            if (MainAct.debug || Receive.debugEnabled ) Log.d("**evverex Storage", "USED Cached measureMode0");
            return cachedMeasureMode0;
        }
        int v = getMeasureModes(context)[0];
        cachedMeasureMode0 = v;
        return v;
    }

    /**
     * Whether location updates run on by themselves between fixes: only in storage mode 2, where
     * FixLocationListener keeps listening. There a stream that has gone quiet is asked for again
     * (ViewAdapter kind 19).
     */
    public static boolean isAutoUpdateEnabled(Context context) {
        return isStorageModeTwo(context);
    }

    /**
     * Reads PK_MM0 to PK_MM3 with the defaults 1, 4, 4 and 10. A new array is built on every call,
     * so a caller may change it freely.
     */
    public static int[] getMeasureModes(Context context) {
        int[] retval = new int[4];

        SharedPreferences dfPref = PreferenceManager.getDefaultSharedPreferences(context);
        retval[0] = dfPref.getInt("PK_MM0", 1);
        retval[1] = dfPref.getInt("PK_MM1", 4);
        retval[2] = dfPref.getInt("PK_MM2", 4);
        retval[3] = dfPref.getInt("PK_MM3", 10);
        return retval;
    }

    static public boolean isNougatOrLater() {
        //Android7以降
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    }

    /**
     * PNCONT is stored as text with "0" as the default. A value that does not parse falls back to
     * 0, and that fallback is cached as well.
     */
    static public int getPageCount(Context context) {
        if (cachedPageCount != null) {
            return cachedPageCount;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String pcS = pref.getString("PNCONT", String.valueOf(0));
            int retval = 0;
            try {
                retval = Integer.parseInt(pcS);
            } catch (NumberFormatException e) {
                //nop
            }
            cachedPageCount = retval;
            return retval;
        }

    }

    /**
     * PNPOP defaults to false and stays cached until resetPreferences.
     */
    static public boolean isPopEnabled(Context context) {
        if (cachedPopEnabled != null) {
            return cachedPopEnabled;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean retval = pref.getBoolean("PNPOP", false);
            cachedPopEnabled = retval;
            return retval;
        }

    }

    /**
     * PSIGNAL defaults to false and stays cached until resetPreferences.
     */
    static public boolean isSignalEnabled(Context context) {
        if (cachedSignalEnabled != null) {
            return cachedSignalEnabled;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean retval = pref.getBoolean("PSIGNAL", false);
            cachedSignalEnabled = retval;
            return retval;
        }

    }

    /**
     * -1 is both the default and the fallback for text that does not parse, so callers get -1
     * whenever no explicit size is set. getFontSizeDesc and getFontSizePosition follow the same
     * pattern with their own keys.
     */
    static public int getFontSizeTitle(Context context) {
        if (cachedFontSizeTitle != null) {
            return cachedFontSizeTitle;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String valSS = pref.getString("PK_FSIZE_TITLE2", String.valueOf(-1));
            int retval = -1;
            try {
                retval = Integer.parseInt(valSS);
            } catch (NumberFormatException e) {
                //nop
            }
            cachedFontSizeTitle = retval;
            return retval;
        }
    }

    static public int getFontSizeDesc(Context context) {
        if (cachedFontSizeDesc != null) {
            return cachedFontSizeDesc;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String valSS = pref.getString("PK_FSIZE_DESC2", String.valueOf(-1));
            int retval = -1;
            try {
                retval = Integer.parseInt(valSS);
            } catch (NumberFormatException e) {
                //nop
            }
            cachedFontSizeDesc = retval;
            return retval;
        }
    }

    static public int getFontSizePosition(Context context) {
        if (cachedFontSizePosition != null) {
            return cachedFontSizePosition;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String valSS = pref.getString("PK_FSIZE_POSITION2", String.valueOf(-1));
            int retval = -1;
            try {
                retval = Integer.parseInt(valSS);
            } catch (NumberFormatException e) {
                //nop
            }
            cachedFontSizePosition = retval;
            return retval;
        }
    }

    /**
     * Returns "zone band easting northing", with both distances truncated to whole units.
     * validateLatLon throws IllegalArgumentException before any projection is done. The
     * projector's fields are read only after computeProjection(lat, lon) has run.
     */
    public static String formatLocationCode(double lat, double lon) {
        UtmProjector utm = new UtmProjector();

        validateLatLon(lat, lon);

        // 座標をUTMへ変換
        utm.computeProjection(lat, lon);
        String zone = UtmProjector.zoneLabel(lon);
        String bandS = (new g_2(6)).u(lat);
        double iy = utm.eastingTerm1;
        double az = utm.zoneLonOffset;
        double kx = utm.eastingTerm3;
        // The easting is a cubic in zoneLonOffset plus the UTM false easting of 500000.
        double xtext = Math.pow(az, 3) * kx + iy * az + 500000;
        double y = utm.northingOf(lat);

        return zone + bandS + " " + (int) (xtext) + " " + (int) (y);
    }

    /**
     * Uses the same easting and northing formulas as formatLocationCode, but with a
     * DefaultTrackHandler as the projector. The zone is followed by two 100 km square letters and
     * by four-digit easting and northing values in steps of 10. The zone must parse as an integer,
     * or Integer.parseInt throws NumberFormatException.
     */
    public static String formatExtendedLocationCode(double lat, double lon) {
        UtmProjector utm = new DefaultTrackHandler();

        validateLatLon(lat, lon);

        // 座標をUTMへ変換
        utm.computeProjection(lat, lon);
        String zone = UtmProjector.zoneLabel(lon);
        String bandS = (new g_2(6)).u(lat);
        double iy = utm.eastingTerm1;
        double az = utm.zoneLonOffset;
        double kx = utm.eastingTerm3;

        double x2 = Math.pow(az, 3) * kx + iy * az + 500000;
        double y2 = utm.northingOf(lat);

        // 100km区画の列・行の文字（I・Oは使わない）
        final String COLNAME = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        final String ROWNAME = "VABCDEFGHJKLMNPQRSTUV";

        // Column letter: zones cycle through three sets of eight letters. For zone 54 and easting
        // 412345.6: (54-1)%3=2 gives base 17, the offset is 4, and col = floor(17+4-1) = 20, the
        // 20th letter of COLNAME, "V".
        double colBase = (Integer.parseInt(zone) - 1) % 3 * 8 + 1;
        double colOffset = (int) (x2 / 100000);
        int col = (int) Math.floor(colBase + colOffset - 1);
        // 列は1始まり、範囲外はnull
        String hS = (col >= 1 && col <= COLNAME.length()) ? COLNAME.substring(col - 1, col) : null;

        // Row letter: odd and even zones start five letters apart, and rows repeat every 20 steps
        // of 100 km northing. For zone 54 and northing 3,900,000: base 6, offset 39, (6+39)%20 =
        // 5, so index 5 of ROWNAME gives "E". A negative remainder, which only a negative northing
        // can produce, is shifted up by 19.
        double rowBase = (Integer.parseInt(zone) - 1) % 2 * 5 + 1;
        double rowOffset = (int) (y2 / 100000);
        double a = Math.floor((rowBase + rowOffset) % 20);
        int row = (int) Math.floor(a < 0 ? a + 19 : a);
        // 行は0始まり、範囲外はnull
        String zz = (row >= 0 && row < ROWNAME.length()) ? ROWNAME.substring(row, row + 1) : null;

        // Rounds to tens and keeps the last four digits, padding short values with zeros first.
        // Easting 412345.6 gives int(41234.56+0.5) = 41235, shown as "1235"; 1234.0 gives 123,
        // padded to "0000123" and shown as "0123".
        String zStr2 = String.valueOf((int) (x2 / 10 + 0.5));
        if (zStr2.length() < 4) zStr2 = "0000" + zStr2;
        zStr2 = zStr2.substring(zStr2.length() - 4);

        String zStr = String.valueOf((int) (y2 / 10 + 0.5));
        if (zStr.length() < 4) zStr = "0000" + zStr;
        zStr = zStr.substring(zStr.length() - 4);

        // A letter left null above appears as the text "null" here, because string concatenation
        // prints a null reference that way.
        return zone + bandS + hS + zz + " " + zStr2 + " " + zStr;
    }

    public static void validateLatLon(double lat, double lon) {
        boolean bLatError;
        boolean bLonError;
        // Both latitude bounds are inclusive, but the longitude upper bound is exclusive: a
        // longitude of 180 throws while -180 passes.
        bLatError = (lat < -90 || lat > 90);
        bLonError = (lon < -180 || lon >= 180);
        if (bLatError || bLonError) {
            throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
        }
    }

    /**
     * meta.tsv sits in the record directory, so its location moves with isYahooCacheOnSd in the
     * same way as the track files.
     */
    public static File getMetaFile(Context context) {
        return new File(
                StringUtil.appendAll(
                        StringUtil.newBuilder(TrackExporter.getRecordDir(context, isYahooCacheOnSd(context))),
                        File.separator, "meta.tsv"));
    }
    public static LinkedHashMap loadMetaMap(Context context) {
        File metaf = getMetaFile(context);

        return parseMetaFile(metaf);
    }
    /**
     * Each line is a time in ms, then any number of tab-separated values. For example
     * "123\tTitle\tline1\\nline2" maps the key 123L to {"Title", "line1\nline2"}. Lines with no
     * tab or with a non-numeric key are dropped, and an empty text gives an empty map. A repeated
     * key keeps the position of its first line but takes the values of its last line. Keys are
     * Long and values are String[].
     */
    public static LinkedHashMap parseMetaFile(File metaf) {
        String rawMetaTxt = FileUtil.readFileText(metaf);

        LinkedHashMap retMap = new LinkedHashMap();
        String[] lines = rawMetaTxt.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split("\t");
            if (fields.length < 2) continue;
            try {
                long timeL = Long.parseLong(fields[0]);
                String[] values = new String[fields.length - 1];
                for (int j = 0; j < values.length; j++) {
                    // 改行コードはエスケープしてある
                    values[j] = fields[j + 1].replace("\\n", "\n");
                }
                retMap.put(timeL, values);
            } catch (NumberFormatException e) {
                // 解析できない行は無視する
            }
        }
        return retMap;
    }

    /**
     * Rewrites the whole file from the map, in the map's iteration order; a LinkedHashMap from
     * loadMetaMap keeps the order of the file. Keys are written with toString, so Long keys read
     * back correctly through parseMetaFile. Every value must be a String[], and null elements are
     * written as empty fields.
     */
    public static void writeMetaMap(Context context, Map map) {
        StringBuilder s = new StringBuilder();

        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry ent = (Map.Entry) it.next();
            s.append((ent.getKey()).toString());
            for (int i = 0; i < ((String[]) ent.getValue()).length; i++) {
                String vals = ((String[]) ent.getValue())[i];
                vals = vals == null ? "" : vals;

                // Newlines become a backslash followed by n, which parseMetaFile turns back into
                // newlines. Tabs and carriage returns are removed so they cannot split a field or
                // a line.
                vals = vals
                        //改行コードをエスケープ
                        .replace("\n", "\\n")
                        // 保存時はタブ・改行をとりのぞく
                        .replace("\t", "")
                        .replace("\n", "")
                        .replace("\r", "");
                s.append("\t").append(vals);
            }
            s.append("\n");
        }
        File metaf = getMetaFile(context);
        try {
            FileUtil.writeText(metaf, s.toString(), false);
        } catch (NoSpaceException e) {
            throw new RuntimeException(e);

        }
        // Reached only after a successful write. It marks local changes as pending for
        // GoogleDriveBackupService.
        GoogleDriveBackupService
                .setLocalChangesPending(context, true);

    }

    public static void logTrackFileAcc(String msg) {
        if (Receive.debugEnabled || MainAct.debug) {
            Log.d("**evverex TrackFileAcc", msg);
        }
    }

    public static void logBattery(String msg) {
        if (MainAct.debug || Receive.debugEnabled) {
            Log.d("**evverex BatteryMonitor", msg);
        }
    }

    // 36バイトのレコードを解析する（整数はリトルエンディアン）
    public static void decodeRecord(TrackPoint trec, byte[] raw) {
        // The stored bytes pass through RecordCodec.decode first, and every offset below indexes
        // the decoded array, which must hold at least 31 bytes because indices 0 to 30 are read.
        // Each byte is made unsigned by adding 256 when it is negative, then placed by
        // multiplying.
        byte[] v = RecordCodec.decode(raw);

        // For a top byte of 128 or more, the product with 16777216 overflows int, and that
        // overflow yields the two's complement sign. For example the bytes ff ff ff ff sum to -1.
        int lat = (v[0] < 0 ? 256 + v[0] : v[0]) + (v[1] < 0 ? 256 + v[1] : v[1]) * 256
                + (v[2] < 0 ? 256 + v[2] : v[2]) * 65536 + (v[3] < 0 ? 256 + v[3] : v[3]) * 16777216;

        int lon = (v[4] < 0 ? 256 + v[4] : v[4]) + (v[5] < 0 ? 256 + v[5] : v[5]) * 256
                + (v[6] < 0 ? 256 + v[6] : v[6]) * 65536 + (v[7] < 0 ? 256 + v[7] : v[7]) * 16777216;

        // A two-byte signed value. The separator altitude -30000 is stored as D0 8A, which reads
        // back as 208 + 138*256 = 35536; subtracting 65536 gives -30000 again.
        int alt = (v[8] < 0 ? 256 + v[8] : v[8]) + (v[9] < 0 ? 256 + v[9] : v[9]) * 256;
        if (alt > 32767) {
            alt -= 65536;
        }

        // Uses long multipliers so that no step overflows before the top byte is added. This reads
        // back the time as writeRecordE6 stored it.
        long time = (v[10] < 0 ? 256L + v[10] : v[10])
                + (v[11] < 0 ? 256L + v[11] : v[11]) * 256L
                + (v[12] < 0 ? 256L + v[12] : v[12]) * 65536L
                + (v[13] < 0 ? 256L + v[13] : v[13]) * 16777216L
                + (v[14] < 0 ? 256L + v[14] : v[14]) * 4294967296L
                + (v[15] < 0 ? 256L + v[15] : v[15]) * 1099511627776L
                + (v[16] < 0 ? 256L + v[16] : v[16]) * 281474976710656L
                + (v[17] < 0 ? 256L + v[17] : v[17]) * 72057594037927936L;

        int speed = (v[18] < 0 ? 256 + v[18] : v[18]) + (v[19] < 0 ? 256 + v[19] : v[19]) * 256;
        if (speed > 32767) {
            speed -= 65536;
        }

        // A single byte above 127 becomes negative, so 0xFF gives -1. The sequence, kalorie and
        // heartRate bytes are read the same way.
        int flag = v[20] < 0 ? 256 + v[20] : v[20];
        if (flag > 127) flag -= 256;

        int sq = v[21] < 0 ? 256 + v[21] : v[21];
        if (sq > 127) sq -= 256;

        int ratio = (v[22] < 0 ? 256 + v[22] : v[22]) + (v[23] < 0 ? 256 + v[23] : v[23]) * 256
                + (v[24] < 0 ? 256 + v[24] : v[24]) * 65536
                + (v[25] < 0 ? 256 + v[25] : v[25]) * 16777216;

        // Any non-zero byte counts as true; writeRecordE6 writes 1 or 0 here.
        boolean bl2 = v[26] != 0;

        int kalorie = v[27] < 0 ? 256 + v[27] : v[27];
        if (kalorie > 127) kalorie -= 256;

        int heartRate = v[28] < 0 ? 256 + v[28] : v[28];
        if (heartRate > 127) heartRate -= 256;

        int heartUpDown = (v[29] < 0 ? 256 + v[29] : v[29]) + (v[30] < 0 ? 256 + v[30] : v[30]) * 256;
        if (heartUpDown > 32767) {
            heartUpDown -= 65536;
        }

        trec.latitudeE6 = lat;
        trec.longitudeE6 = lon;
        trec.altitude = alt;
        trec.time = time;
        trec.speedType = speed;
        trec.sensorFlag = flag;
        trec.sequence = sq;
        // The ratio is stored multiplied by 10000, so 12500 reads back as 1.25, and 0 maps to
        // 0.0F.
        trec.ratio = ratio != 0 ? ratio / 10000.0F : 0.0F;
        trec.flagged = bl2;
        trec.extra1 = kalorie;
        trec.extra2 = heartRate;
        trec.extra3 = heartUpDown;

    }

    /**
     * When GpsCache reports a fresh cache and the cache file is readable and not empty, the list
     * is rebuilt from that text. Otherwise the .dat file is scanned and the result is written back
     * to the cache for the next call. trackId is the index of the segment's separator record and
     * sourceId is the group id.
     */
    public static ArrayList readKukanList(Context context, int groupId) {

        // キャッシュが有効なら、キャッシュからの読み込みを実行
        if (GpsCache.isPageCacheFresh(context, groupId)) {
            boolean isDebug = false;
            if (Receive.debugEnabled || MainAct.debug) {
                isDebug = true;
            }
            File cf = GpsCache.kcCacheFile(context, groupId);

            if (!cf.canRead()) {
                GpsCache.logFileCache("Can't read:" + cf.getAbsolutePath());
            } else {
                String a2 = FileUtil.readFileText(cf);
                if (!a2.equals("")) {
                    GpsCache.logFileCache("use cache file:" + cf.getAbsolutePath());
                    String[] lines = a2.split("\n");
                    ArrayList<TrackEntry> arrayList = new ArrayList<TrackEntry>(lines.length);
                    for (int i = 0; i < lines.length; i++) {
                        String s = lines[i];
                        TrackEntry obj = new TrackEntry();

                        String[] codes = s.split("\t");
                        // Lines with fewer than seven fields are skipped. An eighth field of "1"
                        // sets marked; if the eighth field is absent, marked is not touched. A
                        // number field that does not parse throws NumberFormatException out of
                        // this method.
                        if (codes.length < 7) {
                            if (isDebug) {
                                GpsCache.logFileCache("load, skip from cache:" + s);
                            }
                            continue;
                        }

                        obj.title = codes[0];
                        obj.startTime = new Date(Long.parseLong(codes[1]));
                        obj.endTime = new Date(Long.parseLong(codes[2]));
                        obj.column3 = Integer.parseInt(codes[3]);
                        obj.column4 = Integer.parseInt(codes[4]);
                        obj.trackId = Integer.parseInt(codes[5]);
                        obj.sourceId = Integer.parseInt(codes[6]);
                        if (codes.length > 7) {
                            obj.marked = "1".equals(codes[7]);
                        }
                        arrayList.add(obj);
                    }
                    return arrayList;
                } else {
                    GpsCache.logFileCache("Empty file:" + cf.getAbsolutePath());
                }
            }
        }
        // Also reached when the cache file is empty, so a group with no segments is read from its
        // .dat file on each call.
        File f = getKukanFile(context, groupId);

        logTrackFileAcc("readKukanList. f=" + f.getAbsolutePath());
        ArrayList<TrackEntry> retList = scanKukanFile(f, groupId);


        // Cacheにも保存
        File cf = GpsCache.kcCacheFile(context, groupId);
        StringBuilder si = new StringBuilder();
        for (Iterator it = retList.iterator(); it.hasNext(); ) {


            TrackEntry pt = (TrackEntry) it.next();
            String title = pt.title;
            title = title == null ? "" : title;
            //念のため置き換え
            title = title.replace("\t", " ").replace("\n", " ");

            si
                    .append(title).append("\t")
                    .append(pt.startTime.getTime()).append("\t")
                    .append(pt.endTime.getTime()).append("\t")
                    .append(String.valueOf(pt.column3)).append("\t")
                    .append(String.valueOf(pt.column4)).append("\t")
                    .append(String.valueOf(pt.trackId)).append("\t")
                    .append(String.valueOf(pt.sourceId)).append("\t")
                    .append(pt.marked ? "1" : "0").append("\n");
        }
        // A full disk while writing the cache is ignored; the scanned list is still returned.
        try {
            FileUtil.writeText(cf, si.toString(), false);
            GpsCache.logFileCache("saved to cache:" + cf.getAbsolutePath());
        } catch (NoSpaceException e) {
            //キャッシュなので無視
        }
        return retList;
    }

    // 区切りレコード（alt=-30000）ごとに区間の一覧を作る
    public static ArrayList scanKukanFile(File f, int groupId) {
        ArrayList<TrackEntry> retList = new ArrayList<TrackEntry>();
        InputStream fin = null;
        try {
            fin = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));
            byte st[] = new byte[36];
            TrackPoint trec = new TrackPoint();

            boolean isFirstRec = true;
            long bgT = 0, edT = 0, headerT = 0;
            int headerIdx = 0;
            int recIdx = 0;

            while (fin.read(st) != -1) {
                decodeRecord(trec, st);
                if (!isFirstRec && trec.altitude != -30000) {
                    // bgT == 0 means no point has been seen yet in the current segment, so a point
                    // whose time is 0 leaves it unset.
                    if (bgT == 0) {
                        bgT = trec.time;
                    }
                } else {
                    if (isFirstRec) {
                        //最初の１回目は前の区間がない
                        isFirstRec = false;
                    } else {
                        //前の区間を保存
                        TrackEntry obj = new TrackEntry();
                        obj.trackId = headerIdx;
                        obj.startTime = new Date(bgT);
                        obj.endTime = new Date(edT);
                        obj.sourceId = groupId;
                        obj.size = headerT;

                        if (edT > bgT && bgT > 0) {
                            retList.add(obj);
                        }
                    }
                    // The separator's time, which is startAt from writeKukanRecords, goes into
                    // size. Its record index becomes the trackId that readRecords and the copy
                    // methods take as their start index.
                    headerT = trec.time;
                    headerIdx = recIdx;
                    bgT = 0;
                }
                // Separators update edT as well, but only after the previous segment has been
                // saved above.
                edT = trec.time;

                recIdx++;
            }
            //最後の区間を保存
            if (bgT == 0) {
                bgT = trec.time;
            }
            TrackEntry obj = new TrackEntry();
            obj.trackId = headerIdx;
            obj.startTime = new Date(bgT);
            obj.endTime = new Date(edT);
            obj.sourceId = groupId;
            obj.size = headerT;

            if (edT > bgT && bgT > 0) {
                retList.add(obj);
            }

        } catch (FileNotFoundException e) {
        } catch (IOException eio) {
            // Read errors other than a missing file become RuntimeException, and the finally block
            // still closes the stream.
            throw new RuntimeException(eio);
        } finally {
            try {
                if (fin != null) fin.close();
            } catch (IOException ioe) {
            }
        }
        return retList;
    }
    public static String kukanFileName(int i) {
        // For example group 0 maps to "0.dat", the file appendPoint writes to.
        return String.valueOf(i) + ".dat";
    }

    /**
     * Collects start times in ms from every group's segment list, so equal times from different
     * groups collapse into one entry. Each group goes through readKukanList, which may rescan the
     * group file and rewrite its cache.
     */
    public static HashSet getKukanStartTimes(Context context) {
        HashSet<Long> set = new HashSet<Long>();
        for (Map.Entry entry : (Set<Map.Entry>) KukanAct.loadGroupMap(context).entrySet()) {
            Iterator it = readKukanList(context, (Integer) entry.getKey()).iterator();
            while (it.hasNext()) {
                set.add(((TrackEntry) it.next()).startTime.getTime());
            }
        }
        return set;
    }

    /**
     * Counts segments from the cache alone: -1 when the cache is stale or unreadable, 0 for an
     * empty cache file, and otherwise the number of lines, including any that readKukanList would
     * skip. f is used only for the log line; the .dat file is never read here.
     */
    static public int countKukanList(Context context, int i) {
        File f = getKukanFile(context, i);

        logTrackFileAcc("readKukanListSize. f=" + f.getAbsolutePath());
        int retInt = -1;
        boolean isCacheFresh = GpsCache.isPageCacheFresh(context, i);
        if (isCacheFresh) {
            File cf = GpsCache.kcCacheFile(context, i);
            if (!cf.canRead()) {
                GpsCache.logFileCache("Can't read:" + cf.getAbsolutePath());
            } else {
                String a2 = FileUtil.readFileText(cf);
                if (a2.equals("")) {
                    GpsCache.logFileCache("Empty file:" + cf.getAbsolutePath());
                    retInt = 0;
                } else {
                    GpsCache.logFileCache("use cache file:" + cf.getAbsolutePath());
                    String[] lines = a2.split("\n");
                    retInt = lines.length;
                }
            }
        }
        return retInt;
    }

    // 最後の区間を取得
    static public TrackEntry getLastKukan(Context context, int i) {
        // Any exception, such as a cache line that fails to parse or an I/O error, gives null just
        // as an empty list does.
        List<TrackEntry> l = null;
        try {
            l = readKukanList(context, i);
            if (!(l.isEmpty())) {
                return l.get(l.size() - 1);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // 区切りレコードの次から、次の区切りの手前までを読む
    public static ArrayList readRecords(Context context, int filterIndex, int groupId) {
        File f = getKukanFile(context, groupId);
        logTrackFileAcc("readRecList. f=" + f.getAbsolutePath());
        ArrayList<TrackPoint> v = new ArrayList<TrackPoint>();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek((filterIndex + 1) * 36);
            byte[] st = new byte[36];

            while (raf.read(st) == 36) {

                TrackPoint a = new TrackPoint();
                decodeRecord(a, st);

                if (a.altitude == -30000) {
                    break;
                }

                v.add(a);
            }
        } catch (java.io.FileNotFoundException e) {
            logTrackFileAcc(e.toString());

        } catch (java.io.IOException e) {
            throw new RuntimeException(e);

        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return v;
    }

    /**
     * Everything is written under the class lock, so no other writer in this class can insert
     * records between the separator and its points. The separator stores startAt as its time and
     * the state in its latitude field, which writeRecord scales to 1000000 or 2000000. Points go
     * through writeRecordE6 with their stored E6 values, so they are not scaled again. The backup
     * change is registered after the lock is released, and only if no write threw.
     */
    public static void writeKukanRecords(Context context, int groupId, long startAt, boolean state, List recList) throws NoSpaceException, FileNotFoundException {
        File f = getKukanFile(context, groupId);
        synchronized (RecordStorage.class) {
            //区間の区切りレコード
            writeRecord(
                    f, state ? 2 : 1, 0, -30000, startAt,
                    0, 0, 0, 0, 0, false, false, 0, 0);
            for (Iterator it = recList.iterator(); it.hasNext(); ) {
                TrackPoint rec = (TrackPoint) it.next();
                writeRecordE6(
                        f, rec.latitudeE6, rec.longitudeE6, rec.altitude, rec.time,
                        rec.speedType, rec.sensorFlag, rec.sequence, rec.ratio, rec.extra1, rec.flagged, false, rec.extra2, rec.extra3);
            }
        }
        GoogleDriveBackupService.addLocalTrackChange(context, startAt);
    }

    // startIの区間を除いたファイルを作り、元ファイルと入れ替える
    public static synchronized void copyRecordsWithoutRange(Context context, int startI, int groupId) throws NoSpaceException {

        File fsrc = getKukanFile(context, groupId);
        File fdest = new File(
                StringUtil.appendAll(StringUtil.newBuilder(TrackExporter.getRecordDir(context, isYahooCacheOnSd(context))),
                        File.separator, "0.tmp"));

        logTrackFileAcc("src. f=" + fsrc.getAbsolutePath());
        logTrackFileAcc("dest. f2=" + fdest.getAbsolutePath());

        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            bi = new BufferedInputStream(new FileInputStream(fsrc.getAbsolutePath()));
            bo = new BufferedOutputStream(new FileOutputStream(fdest.getAbsolutePath()));

            byte[] st = new byte[36];
            TrackPoint a = new TrackPoint();
            synchronized (RecordStorage.class) {
                boolean isDelete = false;
                int ww = 0;
                // ww counts records from 0. Only records inside the cut range are decoded, to find
                // where it ends, and the closing separator clears isDelete before the write check,
                // so that separator is kept.
                while (bi.read(st) != -1) {
                    if (isDelete) {
                        decodeRecord(a, st);
                        if (a.altitude == -30000) {
                            isDelete = false;
                        }
                    }
                    // This is checked after the separator test, so the record at startI starts the
                    // cut rather than ending one; that record and the points after it are skipped.
                    if (ww == startI) {
                        isDelete = true;
                    }
                    if (!isDelete) {
                        // A record is re-encoded only when RecordCodec.needsEncoding says so;
                        // otherwise it is copied byte for byte.
                        byte[] stTmp = (RecordCodec.needsEncoding(st)) ? RecordCodec.encode(st) : st;
                        bo.write(stTmp);
                    }
                    ww++;
                }
            }
        } catch (java.io.FileNotFoundException e) {
            return;

        } catch (java.io.IOException e) {

            // A disk-full error becomes NoSpaceException and any other I/O error becomes
            // RuntimeException. The finally block still closes both streams, and the rename step
            // below is skipped in both cases.
            NoSpaceException.throwIfNoSpace(e);
            throw new RuntimeException(e);

        } finally {
            if (bo != null) {
                try {
                    bo.flush();
                    bo.close();
                } catch (java.io.IOException ioe) {
                }
            }
            if (bi != null) {
                try {
                    bi.close();
                } catch (java.io.IOException ioe) {
                }
            }
        }
        synchronized (RecordStorage.class) {

            String altDir = TrackExporter.getRecordDir(context, isYahooCacheOnSd(context));
            // Any earlier 0.bak is deleted first. If the source cannot be renamed to 0.bak,
            // nothing changes and 0.tmp stays. If the second rename fails, the old data is left in
            // 0.bak. Either outcome is only logged.
            File b = new File(altDir + File.separator + "0.bak");
            b.delete();
            String retS;
            if (fsrc.renameTo(b)) {
                logTrackFileAcc("rename success. " + fsrc.getAbsolutePath() + "->" + b.getAbsolutePath());
                retS = fdest.renameTo(fsrc) ? "rename success. " + fdest.getAbsolutePath() + "->" + fsrc.getAbsolutePath() : "rename failed. " + fdest.getAbsolutePath() + "->" + fsrc.getAbsolutePath();
            } else {
                retS = "rename failed. " + fsrc.getAbsolutePath() + "->" + b.getAbsolutePath();
            }
            logTrackFileAcc(retS);

        }

    }

    /**
     * Appends the segment at startI to the end of fdest, opened in append mode, and returns the
     * number of records copied. If fdest cannot be opened, it returns 0 and fsrc is not read.
     */
    public static int copyRecords(int startI, File fsrc, File fdest) {

        logTrackFileAcc("copyRecList. fdest=" + fdest.getAbsolutePath());
        BufferedOutputStream bo = null;
        try {
            bo = new BufferedOutputStream(new FileOutputStream(fdest.getAbsolutePath(), true));

            return copyRecordsTo(bo, startI, fsrc);

        } catch (java.io.FileNotFoundException e) {
            // 開けない場合は0件

        } finally {
            if (bo != null) {
                try {
                    bo.flush();
                    bo.close();
                } catch (java.io.IOException ioe) {
                }
            }
        }
        return 0;
    }

    // startIの区間（次の区切りの手前まで）をboへ書き出し、件数を返す
    public static int copyRecordsTo(BufferedOutputStream bo, int startI, File fsrc) {
        logTrackFileAcc("copyRecList. fsrc=" + fsrc.getAbsolutePath());

        BufferedInputStream bi = null;
        int copiedCnt = 0;
        try {
            bi = new BufferedInputStream(new FileInputStream(fsrc.getAbsolutePath()));
            byte[] st = new byte[36];

            TrackPoint a = new TrackPoint();
            synchronized (RecordStorage.class) {
                boolean isCopy = false;
                int lineCounter = 0;
                while (bi.read(st) != -1) {
                    if (isCopy) {
                        decodeRecord(a, st);
                        if (a.altitude == -30000) {
                            isCopy = false;
                        }
                    }
                    if (lineCounter == startI) {
                        isCopy = true;
                    }
                    if (isCopy) {
                        bo.write((RecordCodec.needsEncoding(st)) ? RecordCodec.encode(st) : st);
                        copiedCnt++;
                    }
                    lineCounter++;
                }
            }
        } catch (java.io.FileNotFoundException e) {
            // ファイルがなければ0件

        } catch (java.io.IOException e) {
            throw new RuntimeException(e);

        } finally {
            if (bi != null) {
                try {
                    bi.close();
                } catch (java.io.IOException ioe) {
                }
            }
            logTrackFileAcc("copyRecList. FINISH:" + copiedCnt);
        }
        return copiedCnt;
    }

    /**
     * Appends one point to group 0, with degrees passed as floats. When the record directory is on
     * the SD card and the file cannot be opened, TrackExporter.prepareSdCardForWrite is tried once
     * and the write is repeated; a second failure goes to the caller. Off the SD card,
     * FileNotFoundException goes straight to the caller. heartUpDown is always written as 0.
     */
    public static void appendPoint(Context context, float lat, float lon, float alt, long time, int speed, int flag, int sq, float ratio, int kalorie, boolean u2, int heartrate) throws NoSpaceException, FileNotFoundException {
        File f = getKukanFile(context, 0);
        if (Receive.debugEnabled || MainAct.debug) {
            logTrackFileAcc("append. f=" + f.getAbsolutePath());
        }
        try {
            writeRecord(f, lat, lon, alt, time, speed, flag, sq, ratio, kalorie, u2, false, heartrate, 0);
        } catch (FileNotFoundException e1) {
            if (!isYahooCacheOnSd(context)) {
                throw e1;
            } else {
                if (!TrackExporter.prepareSdCardForWrite(context)) {
                    throw e1;
                } else {
                    writeRecord(f, lat, lon, alt, time, speed, flag, sq, ratio, kalorie, u2, false, heartrate, 0);
                }
            }
        }
    }

    // 1件36バイトのレコードを追記する
    public static void writeRecord(
            File f, float lat, float lon, float alt, long time,
            int speed, int flag, int toroidSq, float ratio, int kalorie, boolean u2,
            boolean isFormatted, int heartRate, int heartUpDown) throws NoSpaceException, FileNotFoundException {
        // The scaling is done in float arithmetic, so the last digits of the E6 value can differ
        // from those of the source coordinate.
        writeRecordE6(f, (int) (lat * 1000000), (int) (lon * 1000000), alt, time,
                speed, flag, toroidSq, ratio, kalorie, u2, isFormatted, heartRate, heartUpDown);
    }

    /**
     * Builds one record and appends it, opening and closing the file for each record under the
     * class lock, so records written through this class never interleave. The layout is: bytes 0-3
     * latitude, 4-7 longitude, 8-9 altitude, 10-17 time, 18-19 speed, 20 flag, 21 sequence, 22-25
     * ratio, 26 the u2 flag, 27 kalorie, 28 heart rate, 29-30 heartUpDown.
     */
    public static void writeRecordE6(
            File f, int latI, int lonI, float alt, long time,
            int speed, int flag, int toroidSq, float ratio, int kalorie, boolean u2,
            boolean isFormatted, int heartRate, int heartUpDown) throws NoSpaceException, FileNotFoundException {

        // writeRecord truncates its float coordinates toward zero, so latitude 35.5 becomes
        // 35500000. Altitude keeps only its low 16 bits, so it must stay within -32768..32767, and
        // -30000 is reserved for the separator.
        int alt2 = (int) (alt);
        // The ratio keeps four decimals by truncation: 0.12349 gives 1234, which reads back as
        // 0.1234.
        int ratio2 = (int) (ratio * 10000);

        synchronized (RecordStorage.class) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f.getAbsolutePath(), true);

                byte[] a = new byte[36];

                // Each mask and unsigned shift picks out one byte, and the (byte) cast keeps its
                // low 8 bits, so negative coordinates are stored in two's complement.
                a[0] = (byte) (latI & 0xff);
                a[1] = (byte) ((latI & 0xff00) >>> 8);
                a[2] = (byte) ((latI & 0xff0000) >>> 16);
                a[3] = (byte) ((latI & 0xff000000) >>> 24);
                a[4] = (byte) (lonI & 0xff);
                a[5] = (byte) ((lonI & 0xff00) >>> 8);
                a[6] = (byte) ((lonI & 0xff0000) >>> 16);
                a[7] = (byte) ((lonI & 0xff000000) >>> 24);

                // altはshort
                a[8] = (byte) (alt2 & 0xff);
                a[9] = (byte) ((alt2 & 0xff00) >>> 8);

                // 時間はlong
                a[10] = (byte) (time & 0xff);
                a[11] = (byte) ((time & 0xff00) >>> 8);
                a[12] = (byte) ((time & 0xff0000) >>> 16);
                a[13] = (byte) ((time & 0xff000000L) >>> 24);
                a[14] = (byte) ((time & 0xff00000000L) >>> 32);
                a[15] = (byte) ((time & 0xff0000000000L) >>> 40);
                a[16] = (byte) ((time & 0xff000000000000L) >>> 48);
                a[17] = (byte) ((time & 0xff00000000000000L) >>> 56);

                // Only the low 16 bits of speed and heartUpDown, and the low 8 bits of flag,
                // toroidSq, kalorie and heartRate, are stored. decodeRecord reads them back as
                // signed, so they must stay within -32768..32767 or -128..127 to survive; for
                // example a heart rate of 200 comes back as -56.
                a[18] = (byte) (speed & 0xff);
                a[19] = (byte) ((speed & 0xff00) >>> 8);

                a[20] = (byte) flag;

                a[21] = (byte) (toroidSq);

                a[22] = (byte) (ratio2 & 0xff);
                a[23] = (byte) ((ratio2 & 0xff00) >>> 8);
                a[24] = (byte) ((ratio2 & 0xff0000) >>> 16);
                a[25] = (byte) ((ratio2 & 0xff000000) >>> 24);


                a[26] = (byte) (u2 ? 1 : 0);

                // Bytes 31 to 35 stay zero, and decodeRecord does not read them.
                int cnt = 27;

                a[cnt++] = (byte) kalorie;
                a[cnt++] = (byte) heartRate;

                a[cnt++] = (byte) (heartUpDown & 0xff);
                a[cnt++] = (byte) ((heartUpDown & 0xff00) >>> 8);

                // With isFormatted true, the bytes are written as built, without
                // RecordCodec.encode; every call in this class passes false.
                if (!isFormatted) {
                    a = RecordCodec.encode(a);
                }
                out.write(a, 0, 36);

            } catch (java.io.FileNotFoundException e) {
                // Rethrown unchanged so that appendPoint can prepare the SD card and retry.
                throw e;

            } catch (java.io.IOException e) {
                // A disk-full error becomes the checked NoSpaceException and any other I/O error
                // becomes RuntimeException; the finally block closes the stream in both cases.
                NoSpaceException.throwIfNoSpace(e);
                throw new RuntimeException(e);

            } finally {
                try {
                    if (out != null) out.close();
                } catch (java.io.IOException ioe) {
                }
            }
        }

    }

    // 直近の電池残量の推移から、targetCapacityに達するまでの秒数を推定する
    public static int estimateMinutesToCapacity(Context context, int targetCapacity) {
        // Returns seconds, from milliseconds divided by 1000. It returns 0 when the run data from
        // getLastRunTime is more than 10 minutes old, when the history has fewer than three lines,
        // when the two compared levels are equal, or when the estimate is negative. While
        // MainAct.debug is set, a parse error is rethrown as RuntimeException; otherwise it gives
        // 0.
        long lastdataT = getLastRunTime(context);
        long durationT = 1000 * 60 * 10;

        if (System.currentTimeMillis() > lastdataT + durationT) {
            logBattery("Lastdata expired");
            return 0;
        }

        try {
            File fBattryHistBase = context.getDir("bt", Context.MODE_PRIVATE);
            File fBattryHist = new File(fBattryHistBase, "battery_hist");

            String hist = FileUtil.readFileText(fBattryHist);
            if ("".equals(hist)) {
                logBattery("batmon is empty");
                return 0;
            }

            // Each line is a time in ms, a tab and a capacity. The third-last line is compared
            // with the last, and the line between them is skipped.
            String[] v = hist.split("\n");
            if (v.length < 3) {
                logBattery("batmon short:" + v.length);
                return 0;
            }
            String t1S;
            String t3S;

            t1S = v[v.length - 3];
            t3S = v[v.length - 1];

            String[] b1Sarr = t1S.split("\t");
            String[] b3Sarr = t3S.split("\t");

            long t3 = Long.parseLong(b3Sarr[0]);

            long t1 = Long.parseLong(b1Sarr[0]);

            int b1 = Integer.valueOf(b1Sarr[1]).intValue();
            int b3 = Integer.valueOf(b3Sarr[1]).intValue();


            int bt = targetCapacity;

            logBattery("b1=" + b1 + ",b3=" + b3 + ",targetCapacity=" + targetCapacity + ",t1=" + t1 + ",t3=" + t3);

            if (b1 == b3) {
                logBattery("b1 == b3");
                return 0;
            }

            // 単位はms
            long retTime = (t3 - t1) * (b3 - bt) / (b1 - b3);

            if (retTime < 0) {
                return 0;
            } else {
                return (int) (retTime / 1000);
            }
        } catch (Exception e) {
            if (MainAct.debug) {
                logBattery(e.toString());
                throw new RuntimeException(e);
            } else {
                return 0;

            }
        }
    }

    public static String getDataDir(Context context) {
        // This is the same directory that holds meta.tsv and the 0.tmp and 0.bak files.
        String dataDir = TrackExporter.getRecordDir(context, isYahooCacheOnSd(context));

        return dataDir;
    }

    public static File getKukanFile(Context context, int groupId) {
        return new File(getDataDir(context)
                + File.separator
                + kukanFileName(groupId));
    }

    // キャッシュ領域へコピーし、FileProvider経由のUriをIntentに設定する
    public static void attachFile(Context context, Intent intent, File file, boolean b) {
        try {
            File lgdCacheDir = new File(context.getCacheDir(), "expapp");
            if (!lgdCacheDir.exists()) {
                lgdCacheDir.mkdirs();
            }

            File tmpFile = new File(lgdCacheDir, file.getName());
            FileUtil.copyFile(file, tmpFile);

            String providerId = context.getPackageName() + ".file";

            if (b) {
                intent.putExtra(Intent.EXTRA_STREAM
                        , FileProvider.getUriForFile(context, providerId, tmpFile));
            } else {
                intent.setData(FileProvider.getUriForFile(context, providerId, tmpFile));
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException e) {
            //nop
        }
    }

    public static void putFileExtra(Context context, Intent intent, File file) {
        if (RecordStorage.isNougatOrLater()) {
            attachFile(context, intent, file, true);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

    }

    public static boolean isIntentResolvable(Context context, Intent i) {
        // True when at least one activity matches with MATCH_DEFAULT_ONLY. The dialog below uses
        // it to hide any button whose target settings screen does not exist on the device.
        return context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void showHuaweiBatteryWarning(Activity activity) {
        // Runs only from Android 7 on devices that the SignalMonitor vendor check accepts. The
        // dialog is skipped when the per-SDK "p2level" flag is set and the app is already exempt
        // from battery optimization; otherwise it shows even if the flag is set. Each of its three
        // buttons appears only when its target activity resolves, and it launches that activity
        // through IntentLaunchListener with code 0, 1 or 2.
        if (!SignalMonitor.isHuawei() || !isNougatOrLater()) {
            return;
        }

        {
            boolean notIgnoringBatteryOptimizations;
            {
                androidx.preference.c mPm = null;
                // The method has already returned below Android 7, so this branch always runs
                // here, and the result comes from PowerManager.isIgnoringBatteryOptimizations for
                // this package.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPm = new
                            androidx.preference.c(17);
                }
                if (mPm == null) {
                    notIgnoringBatteryOptimizations = false;

                } else {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    String pkgName = ExternalUtil.getPackageName(activity);
                    notIgnoringBatteryOptimizations = !pm.isIgnoringBatteryOptimizations(pkgName);

                }

                int sdkVer = Build.VERSION.SDK_INT;

                SharedPreferences prefU = activity.
                        getSharedPreferences("sysU", Context.MODE_PRIVATE);
                // The flag key includes the SDK level, for example "p2level28", so a flag set
                // before a system update no longer applies after it.
                boolean bHuawei2New = prefU.getBoolean("p2level" + sdkVer, false);

                // 表示しない設定済みなら、最適化対象のときだけ表示する
                if (!notIgnoringBatteryOptimizations && bHuawei2New) {
                    return;
                }

                BackupUtils.saveSysFlag(activity, false);

                // The vendor check already passed at the top, so this is simply SDK 26 or later.
                // It shows the launch section and chooses the newer high-power image.
                boolean bLauncher2New = SignalMonitor.isHuawei() && Build.VERSION.SDK_INT >= 26;

                // From SDK 28 on, the newer texts and image are used, the launch button targets
                // the power manager activity, and the separate high-power section is hidden.
                boolean bBatersComp2Easysh = android.os.Build.VERSION.SDK_INT >= 28;

                String appName = activity.getString(R.string.app_name);
                View lyout1
                        = activity.getLayoutInflater().inflate(R.layout.huawei80_warning, null);
                TextView e30 =
                        (TextView) lyout1.findViewById(R.id.txtH80batt);
                {
                    e30.setText(activity.getString(bBatersComp2Easysh ? R.string.hw90wx_batt : R.string.hw80wx_batt, appName));
                }
                ImageView imv =
                        (ImageView) lyout1.findViewById(R.id.imgH80batt);
                imv.setImageResource(bBatersComp2Easysh ? R.drawable.hw90_battery : R.drawable.hw80_battery);
                View btn31 = (View) lyout1.findViewById(R.id.btnH80batt);
                Intent intent1 = new Intent();
                // This is the standard settings screen for battery optimization exemptions; the
                // button stays hidden when no activity resolves.
                intent1.setClassName("com.android.settings"
                        ,
                        "com.android.settings.Settings$HighPowerApplicationsActivity");

                {
                    boolean bApy = RecordStorage.isIntentResolvable(activity, intent1);
                    btn31.setVisibility(bApy ? View.VISIBLE : View.GONE);
                }
                btn31.setOnClickListener(new IntentLaunchListener(activity, intent1, 0));

                lyout1.findViewById(R.id.llH80launch).setVisibility(bLauncher2New ? View.VISIBLE : View.GONE);


                e30 =
                        (TextView) lyout1.findViewById(R.id.txtH80launch);
                {
                    e30.setText(activity.getString(bBatersComp2Easysh ? R.string.hw90wx_launch : R.string.hw80wx_launch
                            , appName));
                }


                btn31 = (View) lyout1.findViewById(R.id.btnH80launch);

                intent1 = new Intent();
                if (bBatersComp2Easysh) {
                    intent1.setClassName("com.huawei.systemmanager"
                            ,
                            "com.huawei.systemmanager.power.ui.HwPowerManagerActivity");
                } else {
                    intent1.setClassName("com.huawei.systemmanager"
                            , "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                }
                {
                    boolean bApy = RecordStorage.isIntentResolvable(activity, intent1);
                    btn31.setVisibility(bApy ? View.VISIBLE : View.GONE);

                }
                btn31.setOnClickListener(new IntentLaunchListener(activity, intent1, 1));

                lyout1.findViewById(R.id.llH80highPower).setVisibility(
                        bBatersComp2Easysh ? View.GONE : View.VISIBLE);


                imv =
                        (ImageView) lyout1.findViewById(R.id.imgH80highpower2);
                imv.setImageResource(bLauncher2New ? R.drawable.hw80_highpower2 : R.drawable.hw80_highpower2_70);


                btn31 = (View) lyout1.findViewById(R.id.btnH80highpower);

                intent1 = new Intent();
                intent1.setClassName("com.huawei.systemmanager"
                        ,
                        "com.huawei.systemmanager.power.ui.HwPowerManagerActivity");
                {
                    boolean bApy = RecordStorage.isIntentResolvable(activity, intent1);
                    btn31.setVisibility(bApy ? View.VISIBLE : View.GONE);
                }

                btn31.setOnClickListener(new IntentLaunchListener(activity, intent1, 2));

                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.su_hw80_dt)
                        .setView(lyout1)
                        .setPositiveButton(R.string.dialog_never, new MenuActionListener(activity, 2))
                        .setNegativeButton(R.string.dialog_close, new ClickHandler(10))
                        .show();
            }
        }
    }
    public static String getAlarmSpeech(Context context, int channelIndex) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String baseV = pref.getString("ALMSP2", "");
        // The per-channel key overrides the shared one: channel 3 reads "ALMSP23", falls back to
        // "ALMSP2" and then to "". The result is not cached.
        String retV = pref.getString("ALMSP2" + channelIndex, baseV);
        return retV;
    }

    /**
     * ALMASM is stored as text with "0" as the default. A value that does not parse caches and
     * returns 0, so the stored text is not read again until resetPreferences.
     */
    public static int getAlarmCount(Context context) {
        if (cachedAlarmMode != null) {
            return cachedAlarmMode;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                int mode = Integer.parseInt(pref.getString("ALMASM", String.valueOf(0)));
                cachedAlarmMode = mode;
                return mode;
            } catch (NumberFormatException e) {
                cachedAlarmMode = 0;
                return 0;
            }
        }
    }

    public static int getAlarmLoopCount(Context context, int channelIndex) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Uses a per-channel key "ALMLSC"+index; both the default and the fallback for text
            // that does not parse are 2, and the value is read fresh on each call.
            int v = Integer.parseInt(pref.getString("ALMLSC" + channelIndex, String.valueOf(2)));
            return v;
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    public static boolean isAlarmChannelEnabled(Context context, int channelIndex) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike isAlarmEnabled, there is no shared fallback key, so an unset channel is false.
        boolean v = pref.getBoolean("ALMUSC" + channelIndex, false);
        return v;
    }



    public static boolean isNetworkLocationEnabled(Context context) {
        // ENLOC defaults to false and stays cached until resetPreferences.
        if (cachedLocationEnabled != null) {
            return cachedLocationEnabled;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean retval = pref.getBoolean("ENLOC", false);
            cachedLocationEnabled = retval;
            return retval;
        }

    }

    public static boolean isAlarmEnabled(
            Context context, int channelIndex) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean baseV = pref.getBoolean("ALMUS", false);
        // The channel key "ALMUS"+index wins when present; otherwise the shared "ALMUS" value is
        // used, and otherwise false.
        boolean retV = pref.getBoolean("ALMUS" + channelIndex, baseV);
        return retV;
    }

    /**
     * CASA_FL is stored as text. Both the default and the fallback for text that does not parse
     * are 120, and the result is cached until resetPreferences.
     */
    public static int getFlushLimit(Context context) {
        if (cachedFlushLimit != null) {
            return cachedFlushLimit;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            int retval;
            {
                String valSS = pref.getString("CASA_FL", String.valueOf(120));
                try {
                    retval = Integer.parseInt(valSS);
                } catch (NumberFormatException e) {
                    retval = 120;
                }
            }
            cachedFlushLimit = retval;
            return retval;
        }
    }

}
