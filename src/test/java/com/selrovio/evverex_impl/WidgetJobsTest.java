/*
 * Drives the home-screen widgets and the command shortcuts under Robolectric. Widgets are placed
 * through the shadow AppWidgetManager, the app's requests to start WidgetService are collected and
 * run by hand, and the resulting views are read back line by line and icon by icon. engineFix
 * writes the run preferences a recording fix would leave and calls
 * ReceiveService.updateNotification, so the widget text follows stored state. Command intents from
 * WidgetInvokeAct.createCommandIntent go through invoke, which drains the main looper so dialogs
 * and broadcasts have happened before the checks. setUp clears static state in four classes,
 * registers a stub provider and turns on the GPS provider.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.RemoteInput;
import app.evverex.ui.GpsCache;
import app.evverex.ui.RecordStorage;
import com.selrovio.evverex.R;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widgets and shortcuts, JOBS D1-D5: the four widgets, their setup, WidgetInvokeAct's commands. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    Application ctx;
    /**
     * Shadow of the app's AppWidgetManager; createWidget and getViewFor go through it.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app.evverex.ui.RecordingTest.clearStatics(app.evverex.ui.GpsController.class, RecordStorage.class, GpsCache.class, AlarmReceiver.class);
        ctx = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        Robolectric.setupContentProvider(stubs.ChizroidEvverexProvider.class, stubs.ChizroidEvverexProvider.AUTHORITY);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Runs each WidgetService start that the app asked for (from a thread on API 26+). */
    void runWidgetService() throws Exception {
        // Polls up to 40 times, sleeping 50 ms only when nothing was started, and skips services
        // of other classes; after running a WidgetService start, tries jumps to 30, leaving nine
        // more polls to catch later starts.
        for (int tries = 0; tries < 40; tries++) {
            Intent i = shadowOf(ctx).getNextStartedService();
            if (i == null) { Thread.sleep(50); continue; }
            if (!i.getComponent().getClassName().equals(WidgetService.class.getName())) continue;
            // startCommand runs the service body on the test thread, which is when the widget
            // views get redrawn.
            Robolectric.buildService(WidgetService.class, i).create().startCommand(0, 1);
            tries = 30;
        }
    }

    String line(int widgetId, int line) {
        // Reads a text line from the views last applied to the widget.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(line)).getText().toString();
    }

    Intent click(int widgetId, int button) {
        // Clicking the view fires its pending intent; after the looper drains, the started
        // activity is returned, or null if there was none.
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ctx).getNextStartedActivity();
    }

    WidgetInvokeAct invoke(Intent i) {
        WidgetInvokeAct a = Robolectric.buildActivity(WidgetInvokeAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    void recording() {
        // p1 true in the run preferences is the recording state that the stop and pause commands
        // act on.
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
    }

    /** Placed widgets redraw as the app joins them: onUpdate's FIRST, then every later start of WidgetService. */
    int[] placeAll() throws Exception {
        // One widget for each provider class, each with its own layout; runWidgetService then
        // applies the first redraw.
        int[] ids = {widgets.createWidget(WidgetProvider.class, R.layout.widget), widgets.createWidget(WidgetProvider2.class, R.layout.widget2),
                widgets.createWidget(WidgetProvider3.class, R.layout.widget3), widgets.createWidget(WidgetProvider4.class, R.layout.widget4)};
        runWidgetService();
        return ids;
    }

    /** What the engine does on a fix while recording (ReceiveService.updateNotification with widgets placed). */
    void engineFix(int distance) throws Exception {
        // Writes the distance into p6 and fixed values into p4, p5 and p11, and sets the
        // widget-update flag before updateNotification, so the WidgetService start that follows
        // can be run.
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true)
                .putInt("p4", 139760000).putInt("p5", 35680000).putInt("p11", 40).putInt("p6", distance).commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("PK_WID_UPDATE", true).commit();
        // The arguments 7, 6, 9 and 5 are what the third widget line later shows as "Sat 7/6/9,
        // Acc 5 m".
        ReceiveService.updateNotification(ctx, distance, new Date(), 7, 6, 9, 5, true);
        runWidgetService();
    }

    int icon(int widgetId, int button) {
        // Returns the drawable resource id the widget's image was made from, to compare against
        // R.drawable values.
        return shadowOf(((ImageView) widgets.getViewFor(widgetId).findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** D1: all four widgets, idle, recording and paused: their three lines, icons and click intents. */
    @Test
    public void d1FourWidgetsShowIdleRecordingAndPaused() throws Exception {
        // Idle: every widget shows the no-data text, dashes for satellites and accuracy, and the
        // disabled pause icon.
        int[] ids = placeAll();
        for (int w : ids) {
            assertEquals(ctx.getString(R.string.ma_nodata_nt), line(w, R.id.widg_line1));
            assertEquals("Sat -/-/-, Acc - m", line(w, R.id.widg_line3));
            assertEquals(R.drawable.wid_pause_d, icon(w, R.id.widg_pause));
        }
        // Idle clicks: start carries command 1, and pause opens MainAct.
        assertEquals(1, click(ids[1], R.id.widg_start).getIntExtra("CMD", 0));
        assertEquals(MainAct.class.getName(), click(ids[1], R.id.widg_pause).getComponent().getClassName());

        // 1234 m is shown as "1.23 km".
        engineFix(1234);
        for (int w : ids) {
            assertEquals("1.23 km", line(w, R.id.widg_line1));
            assertEquals("Sat 7/6/9, Acc 5 m", line(w, R.id.widg_line3));
            assertEquals(R.drawable.wid_stop, icon(w, R.id.widg_start));
        }
        assertTrue(line(ids[0], R.id.widg_line2).startsWith("Last fix: "));
        // While recording, start becomes stop with command 8 through WidgetInvokeAct, pause sends
        // 9, and the fourth widget's map button sends 2.
        Intent stop = click(ids[0], R.id.widg_start);
        assertEquals(WidgetInvokeAct.class.getName(), stop.getComponent().getClassName());
        assertEquals(8, stop.getIntExtra("CMD", 0));
        assertEquals(9, click(ids[0], R.id.widg_pause).getIntExtra("CMD", 0));
        assertEquals(2, click(ids[3], R.id.widg_chizroid).getIntExtra("CMD", 0));

        // A 30-minute pause and a fresh WidgetService start switch the pause button to the restart
        // icon.
        GpsCache.pauseForMinutes(ctx, 30);
        WidgetService.startWidgetService(ctx);
        runWidgetService();
        assertEquals(R.drawable.wid_restart, icon(ids[2], R.id.widg_pause));

        // stopped after a recorded track: its distance and end time
        long t0 = System.currentTimeMillis() - 600000;
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, t0, 0, 0, 0, 0.0F, 0, false, 0);
        RecordStorage.appendPoint(ctx, 35.68F, 139.76F, 40F, t0 + 1000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6811F, 139.7611F, 42F, t0 + 60000, 5, 6, 8, 0F, 90, false, 0);
        // Clearing p1 after appending points makes the widget show the stored track: its length as
        // "158 m", and its last point's time through WidgetService.timeFormat.
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", false).commit();
        WidgetService.startWidgetService(ctx);
        runWidgetService();
        assertEquals("158 m", line(ids[0], R.id.widg_line1));
        assertEquals(ctx.getString(R.string.rc_data_widg2, WidgetService.timeFormat.format(new Date(t0 + 60000))), line(ids[0], R.id.widg_line2));
    }

    /** D2: placing a widget opens its setup; the picked type (row 2, altitude) is kept under the widget's id. */
    @Test
    public void d2SetupStoresTheTypeUnderTheWidgetId() throws Exception {
        // A widget of the fourth type is configured through WidgetSettingAct; item 2 and OK store
        // type 6 under the widget id in the WS preferences, and the activity returns RESULT_OK
        // with that id.
        int w = widgets.createWidget(WidgetProvider4.class, R.layout.widget4);
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, WidgetSettingAct.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w);
        WidgetSettingAct a = Robolectric.buildActivity(WidgetSettingAct.class, i).setup().get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(w, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(6, ctx.getSharedPreferences("WS", 0).getInt(String.valueOf(w), 0));
        // Type 6 puts the altitude stored in p11, 40, on the first line.
        engineFix(1234);
        assertEquals(ctx.getString(R.string.ka_widget_alt1, "40"), line(w, R.id.widg_line1));

        // opened without a widget id, it closes at once and leaves the result cancelled
        a = Robolectric.buildActivity(WidgetSettingAct.class, new Intent(ctx, WidgetSettingAct.class)).create().get();
        // Only create() ran, yet the activity has already finished, since no widget id was given.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** The line-1 formats of the widget types, from one stored fix. */
    @Test
    public void widgetTypeFormats() throws Exception {
        // Each entry is "type:expected text"; the distance 1234 and altitude 40 come from
        // engineFix, and the coordinate functions get 139.76 and 35.68, matching p4 and p5 divided
        // by one million.
        int w = placeAll()[0];
        String[] expected = {"0:1.23 km", "2:" + ReceiveService.formatPressure(ctx, 0f), "6:" + ctx.getString(R.string.ka_widget_alt1, "40"),
                "11:" + ctx.getString(R.string.wu_combine_ds, app.evverex.ui.ExternalUtil.formatDistance(1234), "-"), "9:" + ctx.getString(R.string.wu_combine_dsa, app.evverex.ui.ExternalUtil.formatDistance(1234), "-", "40"),
                "3:" + app.evverex.ui.ExternalUtil.formatLatLonDms(ctx, 139.76f, 35.68f), "4:" + app.evverex.ui.ExternalUtil.formatLatLon(ctx, 139.76f, 35.68f)};
        for (String e : expected) {
            // A limit of 2 splits at the first colon only, so a colon inside the expected text
            // stays intact.
            String[] typeText = e.split(":", 2);
            // The type is written under the widget id before each fix, so the redraw uses it.
            ctx.getSharedPreferences("WS", 0).edit().putInt(String.valueOf(w), Integer.parseInt(typeText[0])).commit();
            engineFix(1234);
            assertEquals(typeText[1], line(w, R.id.widg_line1));
        }
    }

    /** D3: the stop commands: 6 stops at once, 8 after the confirm dialog's OK, 10 with the notification's "OK" reply. */
    @Test
    public void d3StopCommands() throws Exception {
        recording();
        // Command 6 clears the run at once.
        invoke(WidgetInvokeAct.createCommandIntent(ctx, 6));
        assertFalse(RecordStorage.isRunFlag1Set(ctx));

        recording();
        // Command 8 leaves the run on until the confirm dialog's OK.
        invoke(WidgetInvokeAct.createCommandIntent(ctx, 8));
        assertTrue(RecordStorage.isRunFlag1Set(ctx));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RecordStorage.isRunFlag1Set(ctx));

        recording();
        Intent reply = WidgetInvokeAct.createCommandIntent(ctx, 10);
        // The bundle under key S1 holds the OK text, as a text reply from a notification would;
        // RemoteInput attaches it to the intent.
        Bundle answer = new Bundle();
        answer.putCharSequence("S1", ctx.getString(R.string.dialog_ok));
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("S1").build()}, reply, answer);
        invoke(reply);
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
    }

    /** D3: command 9 pauses through the timer menu (first entry), and when paused, resumes. */
    @Test
    public void d3PauseAndResume() throws Exception {
        recording();
        // With no pause yet, command 9 opens the timer list, and its first item sets a pause end
        // in the future.
        invoke(WidgetInvokeAct.createCommandIntent(ctx, 9));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GpsCache.getPauseEndTime(ctx) > System.currentTimeMillis());

        // Once paused, command 9 finishes at once and broadcasts ACT_RESUME; the loop scans every
        // sent broadcast for it.
        WidgetInvokeAct a = invoke(WidgetInvokeAct.createCommandIntent(ctx, 9));
        assertTrue(a.isFinishing());
        boolean resumed = false;
        for (Intent b : shadowOf(ctx).getBroadcastIntents()) resumed |= "com.selrovio.evverex.ACT_RESUME".equals(b.getAction());
        assertTrue(resumed);
    }

    /**
     * D3: a start while recording is skipped; the background start (4) reaches MainAct.doStartTrack,
     * whose signature check refuses this build; a command the app doesn't know just closes.
     */
    @Test
    public void d3StartSkippedRefusedAndUnknownCommand() throws Exception {
        recording();
        // While recording, command 1 finishes without starting anything.
        assertTrue(invoke(WidgetInvokeAct.createCommandIntent(ctx, 1)).isFinishing());
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", false).commit();
        // Command 4 is expected to end in a NullPointerException thrown inside
        // MainAct.doStartTrack; fail marks any run that gets past it.
        try {
            invoke(WidgetInvokeAct.createCommandIntent(ctx, 4));
            fail("signature check passed");
        } catch (NullPointerException refused) {
            assertTrue(java.util.Arrays.toString(refused.getStackTrace()).contains("MainAct.doStartTrack("));
        }
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
        // The unknown command 99 finishes and starts no service.
        WidgetInvokeAct a = invoke(WidgetInvokeAct.createCommandIntent(ctx, 99));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(ctx).getNextStartedService());
    }

    /** D3: the legacy shortcut aliases .A1 and .A6 answer with an install-shortcut intent for command 1 or 6. */
    @Test
    public void d3LegacyShortcutAliases() {
        int[] cmd = {1, 6};
        String[] alias = {".A1", ".A6"};
        for (int k = 0; k < 2; k++) {
            // Each alias is opened by class name plus suffix; its result is an install-shortcut
            // intent whose target is ACTION_VIEW with the matching CMD.
            WidgetInvokeAct a = invoke(new Intent().setClassName(ctx, WidgetInvokeAct.class.getName() + alias[k]));
            assertTrue(a.isFinishing());
            Intent result = shadowOf(a).getResultIntent();
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
            Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(cmd[k], target.getIntExtra("CMD", 0));
            assertEquals(Intent.ACTION_VIEW, target.getAction());
        }
    }

    /** D4: the settings item asks start or stop and pins a launcher shortcut for the stop command. */
    @Test
    public void d4CreateShortcutFromSettings() {
        SettingAct s = SettingActJobsTest.open(-1);
        SettingActJobsTest.titled(s, R.string.sa_createshortcut_t).performClick();
        // Item 1 of the start-or-stop dialog pins exactly one shortcut, with id "6" and command 6,
        // aimed at WidgetInvokeAct.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        List<ShortcutInfo> pinned = ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("6", pinned.get(0).getId());
        assertEquals(6, pinned.get(0).getIntent().getIntExtra("CMD", 0));
        assertEquals(WidgetInvokeAct.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /** D5: the command a provider control path hands to RecordProviderService (c2: stop) runs there. */
    @Test
    public void d5ProviderCommandRunsInTheService() {
        recording();
        // P1 carries the command number; 6 stops the run as the service starts.
        Robolectric.buildService(RecordProviderService.class, new Intent(ctx, RecordProviderService.class).putExtra("P1", 6))
                .create().startCommand(0, 1);
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
        // a start (c1: 4) meets the signature check, which leaves the run off
        Robolectric.buildService(RecordProviderService.class, new Intent(ctx, RecordProviderService.class).putExtra("P1", 4))
                .create().startCommand(0, 2);
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
    }
}
