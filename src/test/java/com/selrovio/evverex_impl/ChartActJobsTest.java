/*
 * Robolectric tests for the chart screen. Each test writes a 60-point track into group 0 of
 * RecordStorage and gets the launch intent by calling KukanAct.openChart from a throwaway host
 * activity. It builds ChartAct from that intent. It then presses the chart's axis, series, zoom,
 * menu and report buttons or sends raw touches. The checks cover the view's fields, the static
 * ChartAct.chartData the activity fills, and the files it shares or writes. Because chartData is
 * static, what it holds after a test is whatever the last opened chart left there.
 * freshFileProvider is also called from the track list tests.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.TrackEntry;
import com.selrovio.evverex.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs F1-F5: the chart of a recorded track, opened as the track list opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartActJobsTest {
    /**
     * Start time in ms shared by the separator record, the meta.tsv key and the intent, so all
     * three name the same track.
     */
    static final long START = 1_700_000_000_000L;
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        freshFileProvider();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives Robolectric's
     * per-test data directory; a stale entry refuses the new test's files.
     */
    static void freshFileProvider() throws Exception {
        // The field is private and static, so it is read with get(null) after setAccessible;
        // clearing it empties every authority's cached roots at once, not only this app's.
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map) f.get(null)).clear();
    }

    /**
     * Writes a track to group 0 as the recorder does (a separator record, then the points) and its
     * name to meta.tsv: 60 points 10 s apart near Tokyo, climbing 100 m to 300 m and down to 150 m,
     * slow then fast, with pressure and battery. Returns the separator's record index.
     */
    static int writeTrack(Context ctx, long start, int n) throws Exception {
        return writeTrack(ctx, start, n, true);
    }

    /**
     * With sensors false the pressure and battery arguments are written as 0, which is the case
     * noSensorSeriesDropped uses to see both series dropped.
     */
    static int writeTrack(Context ctx, long start, int n, boolean sensors) throws Exception {
        File f = RecordStorage.getKukanFile(ctx, 0);
        // The record count before writing, at 36 bytes per record, is the index the separator
        // gets: 0 on an empty file, 61 after one earlier 60-point track (its separator plus 60
        // points).
        int sep = (int) (f.length() / 36);
        // The separator record has latitude 1.0, longitude 0, altitude -30000 and the start time;
        // the returned index points at it, and the chart intent opens the track by it.
        RecordStorage.writeRecord(f, 1.0F, 0.0F, -30000.0F, start, 0, 0, 0, 0.0F, 0, false, false, 0, 0);
        float lat = 35.68F, lon = 139.70F;
        for (int i = 0; i < n; i++) {
            // i * 200 is an int, but dividing by 30f keeps the fraction: 100 m at i = 0 and about
            // 293.3 m at i = 29. From i = 30 the altitude falls 5 m a step, from 300 m to 155 m at
            // i = 59.
            float alt = i < 30 ? 100 + i * 200 / 30f : 300 - (i - 30) * 5;
            // Latitude is advanced before the write, so even point 0 is one step north of the
            // start. 0.0002° is about 22 m and 0.0006° about 67 m, giving the 22 m step and the
            // roughly 2.64 km total that seriesValuesAndAxisRanges expects.
            lat += (i < 30 ? 0.0002F : 0.0006F);
            // Points are 10 s apart. Pressure 1000 - alt/10 runs from 990 at 100 m down to 970 at
            // 300 m. Battery 90 - i/6 uses integer division, dropping one level every six points
            // from 90 to 81.
            RecordStorage.writeRecord(f, lat, lon, alt, start + i * 10_000L, 0, 1, 8,
                    sensors ? 1000.0F - alt / 10 : 0, sensors ? 90 - i / 6 : 0, false, false, 0, 0);
        }
        // The whole map is loaded and written back, so names of tracks already stored are kept.
        // The first of the four strings is the name the chart and its export dialog show.
        LinkedHashMap meta = RecordStorage.loadMetaMap(ctx);
        meta.put(start, new String[]{"Hill walk", "", "", "memo"});
        RecordStorage.writeMetaMap(ctx, meta);
        return sep;
    }

    /** The intent the track list's chart button sends (KukanAct.openChart), for the given track. */
    static Intent chartIntent(Context ctx, int sep, long start) {
        // Only the fields this call reads here are set: the separator index as trackId, group 0
        // and the start time.
        TrackEntry e = new TrackEntry();
        e.trackId = sep;
        e.sourceId = 0;
        e.startTime = new java.util.Date(start);
        // A plain activity hosts the call, so Robolectric records the started intent instead of
        // launching ChartAct.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KukanAct.openChart(host, 105, e, "Hill walk", null);
        // getNextStartedActivity pops the recorded intent; the class check below fails if
        // something else was started.
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(ChartAct.class.getName(), i.getComponent().getClassName());
        return i;
    }

    ChartAct openChart() throws Exception {
        return openChart(true);
    }

    ChartAct openChart(boolean sensors) throws Exception {
        // The track is written before the activity is built, because ChartAct reads storage during
        // setup, as emptyTrackRefused shows.
        int sep = writeTrack(ctx, START, 60, sensors);
        ChartAct act = Robolectric.buildActivity(ChartAct.class, chartIntent(ctx, sep, START)).setup().get();
        // Lets work posted during create and resume run before the frame is drawn.
        ShadowLooper.idleMainLooper();
        frame(act.getWindow().getDecorView());                 // the first frame on screen
        return act;
    }

    /**
     * Draws the laid-out hierarchy into a bitmap of its current size, so the view must already
     * have a non-zero width and height or createBitmap throws. Native graphics mode makes the
     * drawing real pixels.
     */
    static Bitmap frame(View root) {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    static void png(View root, String name) throws Exception {
        Bitmap bmp = frame(root);
        // The path is relative to the test's working directory; mkdirs creates the folder on first
        // use and does nothing when it exists.
        File f = new File("target/screenshots/" + name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void f1_seriesAxisAndZoom() throws Exception {
        ChartAct act = openChart();
        assertEquals(0, act.chartView.chartType);           // distance over time
        assertTrue(act.chartView.timeMode);
        assertTrue(ChartAct.chartData.hasPressure);
        assertTrue(ChartAct.chartData.hasBattery);

        act.findViewById(R.id.cv_button_x1).performClick();  // x axis: distance
        assertFalse(act.chartView.timeMode);
        assertEquals(1, act.chartView.chartType);            // distance over distance is not drawn: speed

        act.findViewById(R.id.cv_button_y1).performClick();
        // The series picker is a plain item dialog. Row 1 is matched against the altitude string
        // resource, so the check follows the current locale.
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(act.getString(R.string.ca_type_altitude), list.getItems()[1].toString());
        // Picking altitude while the x axis is distance gives chartType 2.
        list.clickOnItem(1);
        assertEquals(2, act.chartView.chartType);

        // ZoomControls' inner buttons carry framework ids, so they are looked up by name in the
        // system resources.
        Resources sys = Resources.getSystem();
        ZoomControls zc = act.findViewById(R.id.zoomControl);
        zc.findViewById(sys.getIdentifier("zoomIn", "id", "android")).performClick();
        // One zoom-in step from the opening zoom gives 1.3, within 0.01.
        assertEquals(1.3f, act.chartView.zoom, 0.01f);
        // Idling first lets the redraw after the zoom finish before the screenshot is taken.
        ShadowLooper.idleMainLooper();
        png(act.getWindow().getDecorView(), "chart.png");

        act.onPause();                                       // the chart opens next time as left
        // The run prefs key p14y keeps the chart type, 2 for altitude as chosen above, so the next
        // opening starts there.
        assertEquals(2, RecordStorage.getRunPrefs(act).getInt("p14y", -1));
    }

    @Test
    public void f2_saveAndShareChart() throws Exception {
        ChartAct act = openChart();
        ShadowLooper.idleMainLooper();
        // Menu item 4 opens the export dialog. Its file name is the track name plus the extension
        // of the selected format.
        shadowOf(act).clickMenuItem(4);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView name = d.findViewById(R.id.cexp_savename);
        assertEquals("Hill walk.png", name.getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();       // share the PNG
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(act).getNextStartedActivity();
        // The PNG share is wrapped in a chooser whose EXTRA_INTENT carries the actual send intent.
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent share = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        byte[] png = read(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // 0x89 followed by 'P' begins the PNG signature, so the shared file is a real PNG and not
        // empty.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);

        shadowOf(act).clickMenuItem(4);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioGroup) d.findViewById(R.id.cexpformat_g)).check(R.id.cexpformat2);
        name = d.findViewById(R.id.cexp_savename);
        assertEquals("Hill walk.csv", name.getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();       // share the CSV
        ShadowLooper.idleMainLooper();
        share = shadowOf(act).getNextStartedActivity();
        // The CSV share is accepted either wrapped in a chooser or sent directly.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        // Rows end in CRLF, one per point, so there are 60. The first is 0 s and 0 m; the last
        // starts at 59 × 10 = 590 s.
        String[] rows = new String(read(share.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(60, rows.length);
        assertEquals("0,0", rows[0]);                                 // seconds, metres
        assertTrue(rows[59].startsWith("590,"));

        // Saving needs a chosen folder on this Android version: without one it says so.
        shadowOf(act).clickMenuItem(4);
        // The positive button saves to a folder; with no folder chosen, the scma_set_err toast is
        // the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(act.getString(R.string.scma_set_err), ShadowToast.getTextOfLatestToast());
    }

    /** The shared file, as the FileProvider Uri names it (a copy in cache/expapp). */
    byte[] read(Uri u) throws Exception {
        assertEquals("com.selrovio.evverex.file", u.getAuthority());
        return java.nio.file.Files.readAllBytes(new File(ctx.getCacheDir(), "expapp/" + u.getLastPathSegment()).toPath());
    }

    @Test
    public void f3_reportAndCopy() throws Exception {
        ChartAct act = openChart();
        // The function button opens the report dialog. Its message begins with the track name, and
        // each figure is matched through its own format resource.
        act.findViewById(R.id.cv_button_func).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.startsWith("Hill walk\n"));
        // 300 and 100 are the written track's highest and lowest altitudes. The climb and descent
        // totals differ from the raw 200 m up and 145 m down, so they are matched exactly as the
        // report prints them.
        assertTrue(msg, msg.contains(act.getString(R.string.cu_rep_altmax, "300")));
        assertTrue(msg, msg.contains(act.getString(R.string.cu_rep_altmin, "100")));
        assertTrue(msg, msg.contains(act.getString(R.string.cu_rep_totalalt_up, "196")));
        assertTrue(msg, msg.contains(act.getString(R.string.cu_rep_totalalt_down, "136")));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();      // copy
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole message, unchanged, in the first clip item.
        assertEquals(msg, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void f4_chartSettingApplied() throws Exception {
        ChartAct act = openChart();
        // With default settings the zoom buttons start visible.
        assertEquals(View.VISIBLE, act.zoomControls.getVisibility());
        shadowOf(act).clickMenuItem(1);
        // Menu item 1 starts ChartSettingAct for a result; that intent is reused to build the
        // settings screen on its own.
        Intent set = shadowOf(act).getNextStartedActivityForResult().intent;
        ChartSettingAct sa = Robolectric.buildActivity(ChartSettingAct.class, set).setup().get();
        ChartSettingAct.SettingsFragment frag = (ChartSettingAct.SettingsFragment)
                sa.getSupportFragmentManager().findFragmentById(R.id.setting_main);
        // PKC_SZB is the zoom-button switch. One click toggles it and writes false to the default
        // prefs.
        androidx.preference.TwoStatePreference zoom = frag.findPreference("PKC_SZB");
        zoom.performClick();                                            // zoom buttons off
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PKC_SZB", true));
        sa.finish();
        // Request code 10 with a cancelled result and no data still makes the chart reread its
        // settings, which hides the zoom controls.
        act.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, act.zoomControls.getVisibility());
    }

    @Test
    public void f5_rangeToMapApp() throws Exception {
        // Installing a package under the map app's name makes the chart show its button. The
        // signature given here is not the one the app accepts, so the later launch is refused.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.selrovio.chizroid";
        pi.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("3082abcd")};
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        ChartAct act = openChart();
        View chizBtn = act.findViewById(R.id.cv_button1);
        assertEquals(View.VISIBLE, chizBtn.getVisibility());

        // A drag sets the first span guide, a long press the second; drawing pins both ends.
        ShadowLooper.idleMainLooper();
        // Down at x 100, a move to 160, then up: a 60 px horizontal drag on the chart.
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 300, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 300, 0));
        ShadowLooper.idleMainLooper();
        t = SystemClock.uptimeMillis();
        // The second press is held a full second by advancing the looper before the up event,
        // longer than the long-press timeout.
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 400, 300, 0));
        ShadowLooper.idleMainLooper();
        png(act.getWindow().getDecorView(), "chart-range.png");
        assertTrue(ChartAct.chartData.isRangeSelected());
        // Each guide slot's lastIndex is a point index. upload.tsv holds one line per point
        // between them, both ends included, hence |a - b| + 1.
        int a = ChartAct.chartData.slots[0].lastIndex, b = ChartAct.chartData.slots[1].lastIndex;

        chizBtn.performClick();
        // The range goes out as upload.tsv; the map app found here has not the publisher's
        // signature, so the app refuses to start it.
        File tsv = new File(SdCardManageAct.getEvverexDirPath(act), "upload.tsv");
        assertTrue(tsv.getPath(), tsv.exists());
        List<String> lines = java.nio.file.Files.readAllLines(tsv.toPath());
        assertEquals(Math.abs(a - b) + 1, lines.size());
        assertEquals(act.getString(R.string.ka_t_chizroid_na), ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts no activity.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void emptyTrackRefused() throws Exception {
        // A recording stopped before the first fix leaves a section without points.
        File f = RecordStorage.getKukanFile(ctx, 0);
        // Only a separator record is written, with no points after it.
        RecordStorage.writeRecord(f, 1.0F, 0.0F, -30000.0F, START, 0, 0, 0, 0.0F, 0, false, false, 0, 0);
        // The intent is built by hand with the extras SL, GN, SD and KN instead of through
        // chartIntent.
        Intent i = new Intent(ctx, ChartAct.class).putExtra("SL", 0).putExtra("GN", 0)
                .putExtra("SD", START).putExtra("KN", "x");
        ChartAct act = Robolectric.buildActivity(ChartAct.class, i).setup().get();
        // The activity gives up during setup: it is already finishing and has shown the empty-data
        // toast.
        assertTrue(act.isFinishing());
        assertEquals(act.getString(R.string.et_merge_t_dataempty), ShadowToast.getTextOfLatestToast());
    }

    /** prepareDraw's series: seconds, summed metres, m/h averaged over 4, slope distance, axes. */
    @Test
    public void seriesValuesAndAxisRanges() throws Exception {
        openChart();
        app.evverex.ui.ChartUtil cd = ChartAct.chartData;
        // Times are seconds from the start: 59 × 10 = 590.
        assertEquals(590, cd.times[59]);
        // 0.0002° of latitude is about 22.2 m, truncated to 22.
        assertEquals(22, cd.distances[1]);
        assertEquals(2640, cd.distances[59], 10);                       // the report's 2.64 km
        assertEquals(2670, cd.ascents[59], 10);                         // and its 3D 2.67 km
        assertEquals(22 * 360, cd.speeds[10]);                          // 22 m per 10 s
        // In the fast part, 0.0006° is about 66.7 m per 10 s; times 360 that is about 24,000 m/h,
        // which is also the series maximum.
        assertEquals(24000, cd.speeds[59], 400);
        assertEquals(cd.speeds[59], cd.maxSpeed);
        assertEquals(296, cd.altitudes[31]);                            // (293 + 300 + 295) / 3
        assertEquals(300, cd.maxAltitudeForAxis);                       // next 20 m step above 296
        // 970 is the lowest pressure written (1000 - 300/10); the axis value is that times 100.
        assertEquals(97000, cd.minPressureForAxis);
        // Point 0's battery is 90 - 0/6.
        assertEquals(90, cd.batteryLevels[0]);
        // The axis top rounds the highest sea-level pressure up past the next multiple of 200; a
        // maximum of 100,450, for instance, gives (502 + 1) × 200 = 100,600.
        int maxSea = 0;
        for (int v : cd.seaLevelPressures) maxSea = Math.max(maxSea, v);
        assertEquals((maxSea / 200 + 1) * 200, cd.maxPressureForAxis);  // 200 hPa/100 steps for a 34 hPa spread
    }

    /** Without pressure or battery readings both series are dropped and the series list skips them. */
    @Test
    public void noSensorSeriesDropped() throws Exception {
        ChartAct act = openChart(false);
        assertFalse(ChartAct.chartData.hasPressure);
        assertFalse(ChartAct.chartData.hasBattery);
        // Without readings the pressure array itself is null, not only flagged off.
        assertEquals(null, ChartAct.chartData.pressures);
        act.findViewById(R.id.cv_button_y1).performClick();
        // Only three series stay in the picker once pressure and battery are gone.
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }
}
