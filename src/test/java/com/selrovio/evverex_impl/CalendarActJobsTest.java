/*
 * Drives the calendar screen from the main screen's button and checks its month pages, day
 * dialogs, share exports and one setting. setUp writes three tracks through
 * ChartActJobsTest.writeTrack and keeps the int each call returns; the tests expect that int back
 * as the SL extra of the chart intent a day's dialog starts. The calendar's pager holds the
 * current month at page 500 and the previous month at 499. openCalendar waits until page 500's
 * view is filled by the background load. tapDay finds a day cell by its tag and touches it, and
 * sent waits for the export thread's share intent.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.selrovio.evverex.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs G1-G3: the calendar, opened from the main screen's calendar button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarActJobsTest {
    Context ctx;
    /**
     * Track start times: the 3rd at 10:00 and the 12th at 08:00 this month, and the 20th at 09:00
     * last month.
     */
    Calendar day3, day12, lastMonth20;
    /**
     * The ints writeTrack returned for those three tracks.
     */
    int sep3, sep12, sepLast;
    /**
     * Kept from openCalendar so g3 can pause and resume the calendar.
     */
    ActivityController<CalendarAct> controller;

    /**
     * The month is moved before the day is set, so at(1, 20, 9) on a 31st first clamps into last
     * month and then lands on its 20th at 09:00:00.000.
     */
    static Calendar at(int monthsBack, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Three recorded tracks: two this month (3rd, 12th), one last month (20th). */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ChartActJobsTest.freshFileProvider();
        day3 = at(0, 3, 10);
        day12 = at(0, 12, 8);
        lastMonth20 = at(1, 20, 9);
        sepLast = ChartActJobsTest.writeTrack(ctx, lastMonth20.getTimeInMillis(), 60);
        sep3 = ChartActJobsTest.writeTrack(ctx, day3.getTimeInMillis(), 60);
        sep12 = ChartActJobsTest.writeTrack(ctx, day12.getTimeInMillis(), 30);
    }

    /** The main screen's calendar button, then the calendar once its tracks are loaded. */
    CalendarAct openCalendar() throws Exception {
        Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.btnMainCalendar).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarAct.class.getName(), i.getComponent().getClassName());
        controller = Robolectric.buildActivity(CalendarAct.class, i).setup();
        CalendarAct act = controller.get();
        // Up to 500 polls 10 ms apart, about 5 s, idling the looper so the loaded pages reach the
        // main thread.
        for (int n = 0; n < 500 && act.monthViews.get(500) == null; n++) {   // CalendarLoadTask
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return act;
    }

    static View month(CalendarAct act, int page) {
        // Each page is a ViewAnimator, and the month grid is the child it currently shows.
        return ((ViewAnimator) act.monthViews.get(page)).getCurrentView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Touches the day cell of that day; returns the dialog of the day's tracks. */
    static ShadowAlertDialog tapDay(View month, int day) {
        // Day cells are tagged with their day number as a string; only an ACTION_DOWN at (5, 5) is
        // sent, and the latest dialog is read right after it.
        View cell = findTag(month.findViewById(R.id.tab_cal), String.valueOf(day));
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A depth-first search that returns the first view whose tag equals the string, or null if
     * none does.
     */
    static View findTag(View v, String tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findTag(((ViewGroup) v).getChildAt(i), tag);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void g1_monthsAndDayTracks() throws Exception {
        CalendarAct act = openCalendar();
        View m = month(act, 500);
        // Page 500 is the current month; its header reads year / month, with the month counted
        // from 1.
        assertEquals(day3.get(Calendar.YEAR) + " / " + (day3.get(Calendar.MONTH) + 1), text(m, R.id.head_ym));
        String dist = text(m, R.id.head_dist);
        assertTrue(dist, dist.endsWith("km"));
        ChartActJobsTest.png(act.getWindow().getDecorView(), "calendar.png");

        ShadowAlertDialog d = tapDay(m, 3);
        assertEquals(2, d.getItems().length);                             // the track and "cancel"
        assertTrue(d.getItems()[0].toString(), d.getItems()[0].toString().startsWith("10:00 Hill walk ("));
        d.clickOnItem(0);
        Intent chart = shadowOf(act).getNextStartedActivity();
        assertEquals(ChartAct.class.getName(), chart.getComponent().getClassName());
        assertEquals(sep3, chart.getIntExtra("SL", -1));
        // SD carries the track's start time, here the 3rd at 10:00.
        assertEquals(day3.getTimeInMillis(), chart.getLongExtra("SD", 0));

        act.calendarPager.setCurrentItem(499);                             // swipe to last month
        ShadowLooper.idleMainLooper();
        m = month(act, 499);
        // Only the month after " / " is compared, since last month may fall in the previous year.
        assertEquals(String.valueOf(lastMonth20.get(Calendar.MONTH) + 1), text(m, R.id.head_ym).split(" / ")[1]);
        tapDay(m, 20).clickOnItem(0);
        assertEquals(sepLast, shadowOf(act).getNextStartedActivity().getIntExtra("SL", -1));

        act.findViewById(R.id.btnCalYm).performClick();                    // year-month picker
        d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The picker's first entry is the current month's header text, and choosing it pages back
        // to 500.
        assertEquals(text(month(act, 500), R.id.head_ym), d.getItems()[0].toString());
        d.clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(500, act.calendarPager.getCurrentItem());
        tapDay(month(act, 500), 12).clickOnItem(0);
        assertEquals(sep12, shadowOf(act).getNextStartedActivity().getIntExtra("SL", -1));
    }

    /**
     * A small screen keeps the month image under 400 px: ExportThread scales larger ones through
     * BitmapFactory.decodeFile, which on JDK 17 needs --add-opens java.base/java.io in surefire.
     */
    @Test
    @Config(qualifiers = "w180dp-h320dp-mdpi")
    public void g2_shareMonthPngAndCsv() throws Exception {
        CalendarAct act = openCalendar();
        act.findViewById(R.id.btnCalShare).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The default save name is year_month with the month zero-padded, so March gives _03.png.
        String png = String.format("%d_%02d.png", day3.get(Calendar.YEAR), day3.get(Calendar.MONTH) + 1);
        assertEquals(png, text(d.getWindow().getDecorView(), R.id.cexp_savename));
        // Neutral shares the export; sent waits for the export thread.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent share = sent(act);
        assertEquals("image/png", share.getType());
        byte[] b = Files.readAllBytes(new File(ctx.getCacheDir(), "expapp/" + png).toPath());
        // Byte 1 of any PNG file is 'P', from the format's fixed signature.
        assertEquals('P', b[1]);

        act.findViewById(R.id.btnCalShare).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) d.findViewById(R.id.cexpformat_g)).check(R.id.cexpformat2);
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        share = sent(act);
        assertEquals("text/csv", share.getType());
        String csv = new String(Files.readAllBytes(new File(ctx.getCacheDir(),
                "expapp/" + png.replace(".png", ".csv")).toPath()), StandardCharsets.UTF_8);
        String[] rows = csv.split("\n");
        // One line per day of the month, so row index 2 is the 3rd.
        assertEquals(day3.getActualMaximum(Calendar.DAY_OF_MONTH), rows.length);
        assertTrue(rows[2], rows[2].matches("\\d+/\\d+/3,\\d+"));          // the 3rd has a distance
        assertTrue(rows[3], rows[3].endsWith("/4,"));                       // the 4th has none
    }

    /** Waits for ExportThread and returns the share intent it starts (inside the chooser). */
    static Intent sent(Activity act) throws Exception {
        // Idles before each check so the export thread's posted start can run, gives up after
        // about 5 s, and unwraps a chooser if one was started.
        Intent i = null;
        for (int n = 0; n < 500 && i == null; n++) {
            ShadowLooper.idleMainLooper();
            i = shadowOf(act).getNextStartedActivity();
            if (i == null) Thread.sleep(10);
        }
        assertNotNull(i);
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    @Test
    public void g3_settingApplied() throws Exception {
        CalendarAct act = openCalendar();
        // The first weekday column's header starts as cax_head_0.
        assertEquals(act.getString(R.string.cax_head_0), text(month(act, 500), R.id.head_w0));
        act.findViewById(R.id.imgCalTitlePref).performClick();
        // Settings open for a result; building CalendarSettingAct from that intent takes the place
        // of the system starting it.
        Intent set = shadowOf(act).getNextStartedActivityForResult().intent;
        CalendarSettingAct sa = Robolectric.buildActivity(CalendarSettingAct.class, set).setup().get();
        CalendarSettingAct.CalendarSettingFragment f = (CalendarSettingAct.CalendarSettingFragment)
                sa.getSupportFragmentManager().findFragmentById(R.id.setting_main);
        f.findPreference("CASA_MDS").performClick();                       // weeks start on Monday
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("CASA_MDS", false));
        sa.finish();
        // Pausing and resuming brings the calendar back with the new setting, and the first
        // column's header now shows cax_head_1.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(act.getString(R.string.cax_head_1), text(month(act, 500), R.id.head_w0));
    }
}
