/*
 * Robolectric tests that drive the app's main recording screen through user actions and then check
 * the result in preferences, files, broadcasts, started activities, dialogs and toasts. Each test
 * seeds storage and preferences through ctx, then opens the screen with launch(). launch() goes
 * through the launcher activity, so every test also covers the forwarding step. setUp runs before
 * each test and resets statics, fakes free disk space, registers a stub content provider and turns
 * GPS on. texts and findEdit walk view trees so tests can find visible text or the one edit field
 * in a dialog.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import app.evverex.ui.GpsCache;
import app.evverex.ui.RecordStorage;
import com.selrovio.evverex.R;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import stubs.ChizroidEvverexProvider;

/** The main screen's jobs (JOBS A1-A11), from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class MainActJobsTest {
    /**
     * Set in setUp. Every test and helper reads preferences, files, the package manager and
     * recorded broadcasts through this application context.
     */
    Application ctx;

    @Before
    public void setUp() throws Exception {
        // Runs first, before anything reads these four classes, so values kept in their statics by
        // an earlier test are reset before this one seeds its own data.
        app.evverex.ui.RecordingTest.clearStatics(app.evverex.ui.GpsController.class, RecordStorage.class, GpsCache.class, AlarmReceiver.class);
        ctx = RuntimeEnvironment.getApplication();
        // Robolectric's file systems report no space unless told: 1 GB free under the data dir.
        ShadowStatFs.registerStats(RecordStorage.getDataDir(ctx), 262144, 262144, 262144);
        // Registers the stub provider under its AUTHORITY so that provider calls made by the
        // screen resolve inside the test.
        Robolectric.setupContentProvider(ChizroidEvverexProvider.class, ChizroidEvverexProvider.AUTHORITY);
        // GPS is on by default so Start does not stop at the GPS prompt. a2WithGpsOffAsksFirst
        // turns it off again for its own case.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A1: the launcher starts the impl MainAct, which shows the main screen. */
    MainAct launch() {
        // setup() takes the launcher through create, start and resume. The impl activity it
        // forwards to is only recorded by the shadow, so the test reads the intent back and starts
        // that activity itself.
        com.selrovio.evverex.MainAct launcher = Robolectric.buildActivity(com.selrovio.evverex.MainAct.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        // The forwarded intent is passed on unchanged, so the impl activity gets the same extras.
        // Permission is never granted here, so each launch leaves the permission-reason dialog
        // open. Tests that read getLatestDialog do so after their own click and get the newer
        // dialog.
        return Robolectric.buildActivity(MainAct.class, next).setup().get();
    }

    /**
     * Depth-first walk that appends the text of every TextView, buttons and edit fields included,
     * each followed by a newline. Returns an empty string for a tree with no text.
     */
    static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void a1LaunchShowsMainScreen() {
        MainAct a = launch();
        assertFalse(a.lowStorage);
        String shown = texts(a.getWindow().getDecorView());
        // The low-storage message must not appear anywhere on screen. The message string is passed
        // as the failure text so a failure shows the whole screen.
        assertFalse(shown, shown.contains(ctx.getString(R.string.mx_mes1c)));
        assertTrue(a.findViewById(R.id.btnStart).isEnabled());
        // no location permission yet: the reason is shown, and OK asks for it (request 102)
        AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.rpu_rp_necessary_m2), shadowOf(why).getMessage().toString());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Request code 102 and fine location as the first permission show that the OK button, not
        // some other path, made the request.
        assertEquals(102, req.requestCode);
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0]);
    }

    /**
     * A2: the start button reaches doStartTrack, whose signing-certificate check refuses a build
     * signed with another certificate: it leaves no context to record with, and nothing starts.
     */
    @Test
    public void a2StartIsRefusedBySignatureCheck() throws Exception {
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // A package record with a single different signing certificate replaces the real one
        // before launch, so doStartTrack's check runs against it.
        pi.signatures = new Signature[] {new Signature("308203aabbcc7a4c")};
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        MainAct a = launch();
        try {
            a.findViewById(R.id.btnStart).performClick();
            // Reached only if the click returns normally, which would mean the refused path never
            // dereferenced the missing context.
            fail("signature check passed");
        } catch (NullPointerException expected) {
            // the refused (null) context fails at its first use, GoogleDriveBackupService.isRunning
            String trace = java.util.Arrays.toString(expected.getStackTrace());
            // Both frames must be on the stack: the exception has to come from the backup
            // service's isRunning call made inside doStartTrack, and not from some earlier step.
            assertTrue(trace, trace.contains("GoogleDriveBackupService.isRunning(") && trace.contains("MainAct.doStartTrack("));
        }
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
        // Besides the run flag staying off, no service start was recorded, so recording never
        // began.
        assertNull(shadowOf(ctx).getNextStartedService());
    }

    /** A3: a long press on End stops the run, tells Receive ACT_GPS_FIN and saves the track's name/memo metadata. */
    @Test
    public void a3LongPressEndStopsAndSavesMetadata() throws Exception {
        long t0 = System.currentTimeMillis() - 600000;
        // Three points are seeded, the last two a minute apart. The export test, which seeds the
        // same points, expects two trkpt elements from them.
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, t0, 0, 0, 0, 0.0F, 0, false, 0);
        RecordStorage.appendPoint(ctx, 35.68F, 139.76F, 40F, t0 + 1000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6801F, 139.7601F, 41F, t0 + 60000, 5, 6, 8, 0F, 90, false, 0);
        // The run preferences are seeded before launch so End has a running track to stop. After
        // the long press, isRunFlag1Set must read false.
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).putInt("p6", 14).commit();
        MainAct a = launch();
        assertTrue(a.findViewById(R.id.btnEnd).performLongClick());
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
        boolean fin = false;
        // Sets fin when any recorded broadcast has the finish action. The order and the number of
        // broadcasts are not checked.
        for (Intent i : shadowOf(ctx).getBroadcastIntents()) fin |= "ACT_GPS_FIN".equals(i.getAction());
        assertTrue(fin);
        app.evverex.ui.TrackEntry e = RecordStorage.getLastKukan(ctx, 0);
        String[] meta = (String[]) RecordStorage.loadMetaMap(ctx).get(e.startTime.getTime());
        assertNotNull(meta);
        // The saved name, meta[0], is the track start time formatted with KukanAct.DATE_FORMAT.
        // The metadata map is keyed by that start time in milliseconds.
        assertEquals(KukanAct.DATE_FORMAT.format(e.startTime), meta[0]);
        assertTrue(RecordStorage.getRunPrefs(ctx).getBoolean("p21", false));
        // The stop also finishes the main screen and sets p21 in the run preferences.
        assertTrue(a.isFinishing());
    }

    /** A4: Pause opens the pause-timer menu; 5 min pauses; Pause again resumes through ACT_RESUME. */
    @Test
    public void a4PauseTimerAndResume() {
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
        MainAct a = launch();
        Button pause = a.findViewById(R.id.btnPause);
        pause.performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The first menu entry is the smallest default interval. Five entries are the four default
        // times plus a last entry that opens the custom list editor, which pauseTimerCustomList
        // uses.
        assertEquals("5" + ctx.getString(R.string.ka_span_min), items.getAdapter().getItem(0));
        assertEquals(5, items.getAdapter().getCount());
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        long end = GpsCache.getPauseEndTime(ctx);
        // Worked number: 5 minutes is 300000 ms from now. The 5000 ms tolerance allows for time
        // passing between the click and this check.
        assertEquals(System.currentTimeMillis() + 5 * 60000, end, 5000);
        assertEquals(ctx.getString(R.string.ma_t_pause, 5), ShadowToast.getTextOfLatestToast());

        pause.performClick();
        // A second Pause while paused sends a resume broadcast and does not open the menu again.
        // The newest recorded broadcast is taken as that resume.
        Intent resume = shadowOf(ctx).getBroadcastIntents().get(shadowOf(ctx).getBroadcastIntents().size() - 1);
        assertEquals("com.selrovio.evverex.ACT_RESUME", resume.getAction());
        // The test hands the recorded intent to Receive.handleIntent itself. A pause end time of
        // -1 then means no pause is set.
        Receive.handleIntent(ctx, resume);
        assertEquals(-1, GpsCache.getPauseEndTime(ctx));
    }

    /** A5: the mode button's measurement dialog stores the chosen mode in the preferences. */
    @Test
    public void a5MeasurementModeDialogSavesPrefs() {
        MainAct a = launch();
        a.findViewById(R.id.btnModeSet).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.measmode_grp1)).check(R.id.measmode_12);
        ((EditText) d.findViewById(R.id.measmode_edt3)).setText("0");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(1, sp.getInt("PK_MM0", 0));
        // Choosing radio button measmode_12 stores 1 in PK_MM0 and 2 in PK_MM1.
        // RecordStorage.getMeasureMode0 then reads back the same 1.
        assertEquals(2, sp.getInt("PK_MM1", 0));
        // an interval of 0 is stored as 1
        assertEquals(1, sp.getInt("PK_MM3", 0));
        assertEquals(1, RecordStorage.getMeasureMode0(ctx));
    }

    /** A9: with a ringing alarm (file arm2), the main screen shows Alarm stop; it stops the alarm. */
    @Test
    public void a9AlarmStopButton() throws Exception {
        java.io.File dir = new java.io.File(AlarmReceiver.getArmDir(ctx));
        dir.mkdirs();
        java.io.File arm2 = new java.io.File(dir, "arm2");
        // An arm2 file in the alarm directory, here holding one line, is what the screen checks to
        // show the Alarm stop button.
        java.nio.file.Files.write(arm2.toPath(), "1\n".getBytes());
        MainAct a = launch();
        Button stop = a.findViewById(R.id.btnAlarmStop);
        assertEquals(android.view.View.VISIBLE, stop.getVisibility());
        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the alarm deletes arm2, so a later launch would not show the button again.
        assertFalse(arm2.exists());
    }

    /** A11: the track list and calendar buttons open KukanAct and CalendarAct. */
    @Test
    public void a11TrackListAndCalendarButtons() {
        MainAct a = launch();
        a.findViewById(R.id.btnRecList).performClick();
        // Each click is checked right away because getNextStartedActivity consumes the recorded
        // intent, so the second check sees only the calendar start.
        assertEquals(KukanAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnMainCalendar).performClick();
        assertEquals(CalendarAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Credits: the main screen's Credits button shows the credits dialog. */
    @Test
    public void creditsButtonShowsCredits() {
        MainAct a = launch();
        a.findViewById(R.id.btnLicenseDesc).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.sa_credit_m), shadowOf(d).getMessage().toString());
    }

    /** A6/A7: the options menu opens settings, the privacy page and the assist-tool dialog. */
    @Test
    public void a6a7MenuItems() {
        MainAct a = launch();
        // Menu item ids 1, 8 and 7 are the settings, privacy and assist-tool entries.
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(1));
        assertEquals(SettingAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(a).clickMenuItem(8));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The privacy entry opens a view intent on a link whose fragment is #privacy. The rest of
        // the link is not checked.
        assertTrue(view.getDataString().endsWith("#privacy"));
        assertTrue(shadowOf(a).clickMenuItem(7));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(d.findViewById(R.id.btnAssistExec));
        assertNotNull(d.findViewById(R.id.astool));
    }

    /** A8: the map-app button sends the running track, but the map app's signature check refuses a foreign-signed one. */
    @Test
    public void a8SendToMapAppChecksItsSignature() throws Exception {
        PackageInfo map = new PackageInfo();
        map.packageName = "com.selrovio.chizroid";
        // The map-app package is installed with a version and a foreign signature. The button
        // shows and is clickable, but the send is refused at the signature check.
        map.setLongVersionCode(120000);
        map.signatures = new Signature[] {new Signature("3082aabbcc")};
        map.applicationInfo = new android.content.pm.ApplicationInfo();
        map.applicationInfo.packageName = map.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(map);
        long t0 = System.currentTimeMillis() - 60000;
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, t0, 0, 0, 0, 0.0F, 0, false, 0);
        RecordStorage.appendPoint(ctx, 35.68F, 139.76F, 40F, t0 + 1000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6801F, 139.7601F, 41F, t0 + 30000, 5, 6, 8, 0F, 90, false, 0);
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
        MainAct a = launch();
        android.view.View chiz = a.findViewById(R.id.mx_chiz);
        assertEquals(android.view.View.VISIBLE, chiz.getVisibility());
        chiz.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.ka_t_chizroid_na), ShadowToast.getTextOfLatestToast());
        // A refused send only shows the not-available toast and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A2 with GPS off: start asks to turn GPS on instead of starting; "No" leaves it stopped. */
    @Test
    public void a2WithGpsOffAsksFirst() {
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainAct a = launch();
        a.findViewById(R.id.btnStart).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.ma_gps_confirm_dm), shadowOf(d).getMessage().toString());
        // The No button must leave the run flag off and the screen open. Nothing starts without
        // GPS being on.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(RecordStorage.isRunFlag1Set(ctx));
        assertFalse(a.isFinishing());
    }

    /** Pause timer rule: the custom list keeps positive numbers, sorted; an empty entry brings the default back. */
    @Test
    public void pauseTimerCustomList() {
        MainAct a = launch();
        a.findViewById(R.id.btnPause).performClick();
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Item 4 is the last menu entry, the custom-list editor. Its edit field starts with the
        // default list.
        shadowOf(items).performItemClick(4);
        AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText edit = findEdit(custom.getWindow().getDecorView());
        assertEquals("5,10,20,30", edit.getText().toString());
        edit.setText("45,abc,0,07,-3");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Worked example: from "45,abc,0,07,-3", "abc" is dropped as not a number, 0 and -3 as not
        // positive, and 07 reads as 7. Sorting gives "7,45".
        assertEquals("7,45", GpsCache.getPauseTimerList(ctx));
        ctx.getSharedPreferences("gim", Context.MODE_PRIVATE).edit().putString("p1", "").commit();
        // An empty stored list in gim preference p1 falls back to the default list.
        assertEquals("5,10,20,30", GpsCache.getPauseTimerList(ctx));
        // No pause was chosen in this test, so the end time reads 0. That differs from the -1 that
        // a4 sees after a resume.
        assertEquals(0, GpsCache.getPauseEndTime(ctx));
    }

    /**
     * A10: while recording with battery history on (the app's cached PBATTERY3 flag), the main
     * screen links the 10 % estimate; tapping it opens the estimate dialog (ActionRunnable 0).
     */
    @Test
    public void a10BatteryEstimateDialog() throws Exception {
        long now = System.currentTimeMillis();
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).putLong("p2", now).commit();
        // 80 % -> 78 % in ten minutes: 2 % every 600 s
        java.io.File hist = new java.io.File(ctx.getDir("bt", Context.MODE_PRIVATE), "battery_hist");
        // History lines are time, tab, percent. Worked number: a 2 % drop in 600 s is 300 s per
        // percent. From 78 % down to 10 % is 68 × 300 s = 20400 s, which is 5 h 40 min.
        java.nio.file.Files.write(hist.toPath(), ((now - 600000) + "\t80\n" + (now - 300000) + "\t79\n" + now + "\t78\n").getBytes());
        // Set directly on RecordStorage so the battery link is shown without going through the
        // settings screen.
        RecordStorage.cachedFlagF = true;
        MainAct a = launch();
        TextView est = a.findViewById(R.id.battery_est);
        String h = ctx.getString(R.string.ka_span_hour), m = ctx.getString(R.string.ka_span_min);
        assertEquals(ctx.getString(R.string.ma_batteryest_m2) + "5" + h + "40" + m, est.getText().toString());
        assertTrue(est.performClick());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.bm_batteryest_dt), shadowOf(d).getTitle().toString());
        // The same 300 s per percent gives the other rows: 48 % to reach 30 % is 4 h 0 min, 58 %
        // to reach 20 % is 4 h 50 min, and 78 % to reach 0 % is 6 h 30 min.
        assertEquals(" 30% 4" + h + "0" + m + "\n 20% 4" + h + "50" + m + "\n 10% 5" + h + "40" + m + "\n 0% 6" + h + "30" + m + "\n",
                shadowOf(d).getMessage().toString());
    }

    /**
     * A3 with PAEXPORT: stopping also exports the stopped track as GPX (and KML). With no SAF
     * folder chosen ([SAF@AUTOSAVE] unset) the files go to the share folder; a toast reports it.
     */
    @Test
    public void a3StopWithAutoExportWritesGpx() throws Exception {
        long t0 = System.currentTimeMillis() - 600000;
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, t0, 0, 0, 0, 0.0F, 0, false, 0);
        RecordStorage.appendPoint(ctx, 35.68F, 139.76F, 40F, t0 + 1000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6801F, 139.7601F, 41F, t0 + 60000, 5, 6, 8, 0F, 90, false, 0);
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).putInt("p6", 14).commit();
        // Auto-export is switched on in the default preferences. No export folder is set, so the
        // files are expected in the share folder.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("PAEXPORT", true).commit();
        MainAct a = launch();
        assertTrue(a.findViewById(R.id.btnEnd).performLongClick());
        String ok = ctx.getString(R.string.eu_t_autoexp_ok);
        // The success toast may come only after later main-looper work. The loop sleeps 50 ms and
        // idles the looper up to 100 times, about 5 s, before the final check.
        for (int i = 0; i < 100 && !ok.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ok, ShadowToast.getTextOfLatestToast());
        app.evverex.ui.TrackEntry e = RecordStorage.getLastKukan(ctx, 0);
        // The file stem is the track start time as yyyy-MM-dd_HHmmss. The GPX file and all three
        // KML variants use it.
        String stem = new java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss").format(e.startTime);
        java.io.File dir = new java.io.File(app.evverex.ui.ExternalUtil.getShareDir(ctx));
        String gpx = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, stem + ".gpx").toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("<name><![CDATA[" + KukanAct.DATE_FORMAT.format(e.startTime) + "]]></name>"));
        // Splitting on "<trkpt" gives one more piece than there are elements, so the subtraction
        // counts the trkpt elements, two here.
        assertEquals(gpx, 2, gpx.split("<trkpt").length - 1);
        assertTrue(gpx, gpx.contains("lat=\"35.68"));
        for (String k : new String[] {".kml", "_time.kml", "_full.kml"}) assertTrue(k, new java.io.File(dir, stem + k).exists());
    }

    /**
     * A1's KMI check (at most once a minute, KMICO) runs only for a KMI cloud app signed by the
     * same developer (KmiCheckTask.isAlliance); a foreign-signed one is refused: no check, no
     * first-run flag, no throttle time, however often the main screen opens.
     */
    @Test
    public void kmiCheckRefusesForeignSignedKmiCloud() throws Exception {
        PackageInfo kmi = new PackageInfo();
        kmi.packageName = sync.KmiCheckTask.PKG;
        kmi.setLongVersionCode(3040);
        kmi.signatures = new Signature[] {new Signature("3082aabbcc")};
        kmi.applicationInfo = new android.content.pm.ApplicationInfo();
        kmi.applicationInfo.packageName = kmi.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(kmi);
        // The package must count as installed, so a null kmiCheck below comes from the signature
        // refusal and not from a missing app.
        assertTrue(app.evverex.ui.ExternalUtil.isPackageInstalled(ctx, sync.KmiCheckTask.PKG));
        // Launching twice shows that a second opening does not start the check either, even though
        // the throttle time was never set.
        for (int i = 0; i < 2; i++) assertNull(launch().kmiCheck);
        assertFalse(ctx.getSharedPreferences("kmicu", Context.MODE_PRIVATE).getBoolean("p1", false));
        // lastCheckTime stays at 0, so the once-a-minute throttle never recorded a check.
        assertEquals(0L, sync.KmiCheckTask.lastCheckTime);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none. pauseTimerCustomList uses it because that dialog's field has no id to look up.
     */
    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
