/*
 * Drives the arrival alarm list, the folder browser and the notification screen through
 * Robolectric, and checks the stored alarm file byte for byte. Each test starts from a fresh data
 * folder and a fixed position in the "run" preferences, so alarms added through the list's dialog
 * take that position. The add helper fills the list's dialog, and the folder helpers start a
 * browser and wait for its background load. Activity results are fed back between pause and
 * resume, as a returning screen would receive them. The last two tests pin the CSV rules of
 * AlarmReceiver.load and save and of the list's import directly.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import app.evverex.ui.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs K1-K3: the arrival alarm list (started by intent, as the host would: nothing in the app
 * starts it), its CSV import through the folder browser, export and share, ringtone per alarm;
 * the folder browser; NotificationDisplay.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalAlarmJobsTest {
    Context ctx;
    /**
     * The folder SdCardManageAct resolves for this test; the browser opens here and exports land
     * here.
     */
    File dataDir;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ChartActJobsTest.freshFileProvider();
        // the resolved data folder is memoized in a static; each test has its own storage
        SdCardManageAct.cachedSdEvverexPath = null;
        // Clears the browser's static finish state: k2 shows that after a select, later browser
        // screens finish at once, so a select in one test must not close the next test's browsers.
        FolderListAct.resetFinish();
        // getDataDir resolves afresh now that the cache is cleared, and mkdirs makes sure files
        // can be written into it.
        dataDir = new File(SdCardManageAct.getDataDir(ctx));
        dataDir.mkdirs();
        // the current position (millionths of a degree): Tokyo station
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit()
                .putInt("p5", 35681236).putInt("p4", 139767125).commit();
    }

    ActivityController<ArrivalAlarmListAct> startList() {
        // Started by explicit class name, as the host would start it; setup runs create, start and
        // resume.
        Intent i = new Intent().setClassName(ctx, ArrivalAlarmListAct.class.getName());
        return Robolectric.buildActivity(ArrivalAlarmListAct.class, i).setup();
    }

    static void add(ArrivalAlarmListAct a, String name, String radius) {
        a.findViewById(IdRes.addButton).performClick();
        // Idling the main looper runs anything the click posted, so the dialog exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's custom area holds one LinearLayout: child 0 is the name field and child 1
        // the radius field.
        LinearLayout box = (LinearLayout) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(name);
        ((EditText) box.getChildAt(1)).setText(radius);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so the positive button's save and list refresh have run before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The file that AlarmReceiver.load and save work on; alarmCsvRules reads it right after a
     * save.
     */
    static File arm1() {
        return new File(SdCardManageAct.getPrimaryEvverexDir(), "arm1");
    }

    /** Loads a folder screen as the system would start it and waits for its loading thread. */
    static FolderListAct startFolders(Intent i) throws Exception {
        FolderListAct f = Robolectric.buildActivity(FolderListAct.class, i).setup().get();
        waitLoaded(f);
        return f;
    }

    static void waitLoaded(FolderListAct f) throws Exception {
        // Up to 200 polls 10 ms apart, about 2 s; count stays null until the loading thread's
        // result is delivered on the main looper, which each idle lets run.
        for (int n = 0; n < 200 && f.count == null; n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle, so anything posted along with the result also runs.
        ShadowLooper.idleMainLooper();
        assertNotNull("folder loaded", f.count);
    }

    @Test
    public void k1AddAlarmsAtTheCurrentPlace() {
        ArrivalAlarmListAct a = startList().get();
        // The title shows the alarm count in parentheses, (0) for an empty list.
        assertEquals(ctx.getString(StringRes.alarmTitle) + "(0)", a.getTitle().toString());
        add(a, "Home, north gate", "50");
        add(a, "Office", "x");
        // Only two of the three adds count: the blank name is dropped, while the unreadable radius
        // is kept with a default.
        add(a, "  ", "40");
        assertEquals(ctx.getString(StringRes.alarmTitle) + "(2)", a.getTitle().toString());
        // The stored longitude 139767125 comes back as 139767120 after the float round trip, while
        // 35681236 is unchanged.
        ListView lv = a.findViewById(IdRes.alarmList);
        // The adapter count includes header and footer rows, which are subtracted to leave only
        // the alarms.
        assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        // the position is a float (about 7 digits); commas would break the CSV; an unreadable radius falls back to 30; an empty name adds nothing
        assertEquals("35681236,139767120,Home  north gate,50,,\r\n35681236,139767120,Office,30,,\r\n",
                FileUtil.readFileText(arm1()));
    }

    @Test
    public void k1ImportCsvThroughTheFolderBrowserSkippingABadLine() throws Exception {
        ActivityController<ArrivalAlarmListAct> c = startList();
        ArrivalAlarmListAct a = c.get();
        add(a, "Old", "30");
        // Written into the data folder, where the browser opens.
        File csv = new File(dataDir, "alarms.csv");
        // the second line is a slip (a degree sign); it is dropped, the others are read
        FileUtil.writeText(csv, "34702485,135495951,Osaka,100,,near the gate\r\n"
                + "35.1°,136906398,Nagoya,80,,\r\n43068661,141350755,Sapporo\r\n", false);
        // Pick starts the browser for a result with request code 11, the code the list checks in
        // onActivityResult (importRules calls it directly).
        a.findViewById(IdRes.pickButton).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, pick.requestCode);
        assertEquals(FolderListAct.class.getName(), pick.intent.getComponent().getClassName());

        FolderListAct f = startFolders(pick.intent);
        assertEquals(dataDir.getAbsolutePath(), f.getTitle().toString());
        int row = -1;
        // Finds the row of alarms.csv among the browser's entries; row stays -1 if the file is
        // absent.
        for (int i = 0; i < f.files.size(); i++) if (((File) f.files.get(i)).getName().equals("alarms.csv")) row = i;
        ListView fl = f.findViewById(IdRes.folderList);
        // Clicking a file row ends the browser at once with RESULT_OK.
        fl.performItemClick(null, row, row);
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

        // The result is delivered between pause and resume, the order a returning activity sees.
        // The data intent is null; importRules shows the list reading the file path from the
        // PK_AALCF preference instead.
        c.pause();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
        c.resume();
        // the list was not empty: the import asks first
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(StringRes.importMessage), shadowOf(d).getMessage().toString());
        // Accepting replaces the list rather than appending to it: the title says (2) for Osaka
        // and Sapporo, not 3 with Old kept.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(StringRes.alarmTitle) + "(2)", a.getTitle().toString());
        List<AlarmItem> got = AlarmReceiver.load();
        assertEquals("Osaka", got.get(0).name);
        assertEquals("near the gate", got.get(0).note);
        assertEquals(100, got.get(0).radius);
        assertEquals("Sapporo", got.get(1).name);
        // Sapporo's line has only three fields, so its radius reads as 0, unlike the 30 that add
        // falls back to.
        assertEquals(0, got.get(1).radius);
    }

    @Test
    public void k1ExportAndShareTheList() throws Exception {
        ArrivalAlarmListAct a = startList().get();
        a.findViewById(IdRes.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        // nothing to export yet: a toast, no dialog
        assertNull(ShadowAlertDialog.getLatestDialog());
        add(a, "Kyoto", "200");
        // With one alarm, the export dialog opens with a suggested name ending in .csv.
        a.findViewById(IdRes.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = d.findViewById(IdRes.fileNameText);
        assertTrue(name.getText().toString().endsWith(".csv"));
        name.setText("out.csv");
        // Positive saves into the data folder; a second dialog then shows the saved file's full
        // path.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File out = new File(dataDir, "out.csv");
        assertEquals("35681236,139767120,Kyoto,200,,\r\n", FileUtil.readFileText(out));
        AlertDialog saved = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(out.getAbsolutePath(), shadowOf(saved).getMessage().toString());

        // Exporting again and pressing the neutral button shares instead of saving.
        a.findViewById(IdRes.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(IdRes.fileNameText)).setText("sent.csv");
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The share arrives wrapped in a chooser, whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // a content: Uri through the app's FileProvider, readable by the receiving app
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared bytes equal out.csv because the list did not change between the two exports.
        assertEquals(FileUtil.readFileText(out), new String(readAll(uri)));
    }

    /**
     * Reads every byte behind a content Uri through the app's ContentResolver and closes the
     * stream afterwards.
     */
    byte[] readAll(Uri uri) throws Exception {
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void k1PickARingtonePerAlarm() {
        ActivityController<ArrivalAlarmListAct> c = startList();
        ArrivalAlarmListAct a = c.get();
        add(a, "Near", "30");
        add(a, "Far", "30");
        ListView lv = a.findViewById(IdRes.alarmList);
        // Rows are built straight from the adapter; as the lines below use them, child 1 of a row
        // picks a ringtone and child 2 deletes the alarm.
        ViewGroup row = (ViewGroup) a.adapter.getView(1, null, lv);
        row.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        // Request code 21 tells ringtone results apart from the import's 11.
        assertEquals(21, pick.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        c.pause();
        // The picked Uri comes back in EXTRA_RINGTONE_PICKED_URI and is stored on the alarm of row
        // 1 only.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        c.resume();
        List<AlarmItem> got = AlarmReceiver.load();
        // The untouched alarm keeps an empty string, not null.
        assertEquals("", got.get(0).ringtoneUri);
        assertEquals(tone.toString(), got.get(1).ringtoneUri);
        // the picker now starts from the chosen tone
        ((ViewGroup) a.adapter.getView(1, null, lv)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(tone, again.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // the delete button of a row removes that alarm
        ((ViewGroup) a.adapter.getView(0, null, lv)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Far", AlarmReceiver.load().get(0).name);
        assertEquals(1, AlarmReceiver.load().size());
    }

    @Test
    public void k2FolderBrowserGoesUpIntoAndSelects() throws Exception {
        File sub = new File(dataDir, "csvs");
        new File(sub, "inner").mkdirs();
        FileUtil.writeText(new File(sub, "b.CSV"), "", false);
        FileUtil.writeText(new File(sub, "a.csv"), "", false);
        FileUtil.writeText(new File(sub, "notes.txt"), "", false);
        // p1 is the folder to open, p2 names the extension (CSV here), and p3 is the preference
        // key under which select stores the folder.
        Intent i = new Intent(ctx, FolderListAct.class).putExtra("p1", sub.getAbsolutePath())
                .putExtra("p2", "CSV").putExtra("p3", "PK_TEST").putExtra("p4", false);
        FolderListAct f = startFolders(i);
        // folders and CSV files only; the count names the files
        List<String> names = new ArrayList<>();
        for (Object o : f.files) names.add(((File) o).getName());
        // There are three entries, inner, a.csv and b.CSV, so the extension matches in either
        // case; count is 2 because the folder is not counted.
        assertEquals(3, names.size());
        assertFalse(names.contains("notes.txt"));
        assertEquals(2, (int) f.count);
        TextView count = f.findViewById(IdRes.countText);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(ctx.getString(StringRes.folderCount, 2, "CSV"), count.getText().toString());
        assertEquals(View.VISIBLE, f.findViewById(IdRes.selectButton).getVisibility());

        // a folder opens in a new folder screen
        int row = names.indexOf("inner");
        ((ListView) f.findViewById(IdRes.folderList)).performItemClick(null, row, row);
        // A folder row starts another browser rather than reloading this one, and the new intent
        // carries the subfolder and the same p3 key.
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(new File(sub, "inner").getAbsolutePath(), next.getStringExtra("p1"));
        assertEquals("PK_TEST", next.getStringExtra("p3"));

        f.count = null; // the up button loads on a thread, which may finish before the looper idles
        // Up reloads this same screen on the parent folder, dataDir, on its own thread.
        f.findViewById(IdRes.upButton).performClick();
        waitLoaded(f);
        assertEquals(dataDir.getAbsolutePath(), f.getTitle().toString());
        assertTrue(f.files.contains(sub));

        // Select stores the folder now shown (dataDir, after going up) under the p3 key, returns
        // RESULT_OK and finishes.
        f.findViewById(IdRes.selectButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dataDir.getAbsolutePath(), Prefs.getString(f, "PK_TEST"));
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertTrue(f.isFinishing());
        // every folder screen still open closes when it comes back
        FolderListAct other = Robolectric.buildActivity(FolderListAct.class, next).setup().get();
        assertTrue(other.isFinishing());
    }

    @Test
    public void k3NotificationDisplayBouncesToMain() {
        // NotificationDisplay starts MainAct as a new task with ACTION_MAIN and finishes right
        // away.
        Activity n = Robolectric.buildActivity(NotificationDisplay.class).setup().get();
        Intent main = shadowOf(n).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(n.isFinishing());
    }

    /** AlarmReceiver.load/save: the stored list's CSV, the one the list screen imports and exports. */
    @Test
    public void alarmCsvRules() throws Exception {
        // Nothing has been saved in this test yet, so load gives an empty list.
        assertTrue(AlarmReceiver.load().isEmpty());
        AlarmItem x = new AlarmItem();
        x.latitude = -33.856784f;
        x.longitude = 151.215297f;
        x.name = "Sydney";
        x.radius = 120;
        x.ringtoneUri = "content://media/internal/audio/media/3";
        x.note = "pier";
        List<AlarmItem> in = new ArrayList<>();
        in.add(x);
        // Save writes one CRLF-ended line per alarm: latitude, longitude, name, radius, ringtone,
        // note.
        AlarmReceiver.save(in);
        // degrees times 1E6, cut toward zero from the float
        assertEquals((int) (x.latitude * 1E6) + "," + (int) (x.longitude * 1E6)
                + ",Sydney,120,content://media/internal/audio/media/3,pier\r\n", FileUtil.readFileText(arm1()));
        AlarmItem y = AlarmReceiver.load().get(0);
        // A tolerance of 2e-6 degrees allows for the cut to whole millionths and the float reload.
        assertEquals(x.latitude, y.latitude, 2e-6);
        assertEquals(x.longitude, y.longitude, 2e-6);
        assertEquals("Sydney", y.name);
        assertEquals(120, y.radius);
        assertEquals(x.ringtoneUri, y.ringtoneUri);
        assertEquals("pier", y.note);

        // short lines, empty names and bad numbers are skipped; LF or CRLF ends; optional tail fields
        FileUtil.writeText(arm1(), "1000000,2000000\n3000000,4000000,,50\n"
                + "5000000,6000000,A\n7000000,8000000,B,x\r\n9000000,1000000,C,70\r\n"
                + "-1000000,-2000000,D,10,,m\r\n\n", false);
        // Tracing the input: 1000000,2000000 has too few fields, the next line has an empty name,
        // B's radius x is unreadable, and the final line is blank. A, C and D remain, and A's
        // 5000000 loads as 5.0 degrees.
        List<AlarmItem> got = AlarmReceiver.load();
        assertEquals(3, got.size());
        assertEquals("A", got.get(0).name);
        assertEquals(5f, got.get(0).latitude, 0f);
        assertEquals(0, got.get(0).radius);
        assertEquals("", got.get(0).ringtoneUri);
        assertEquals("C", got.get(1).name);
        assertEquals(70, got.get(1).radius);
        assertEquals("D", got.get(2).name);
        assertEquals(-2f, got.get(2).longitude, 0f);
        assertEquals("m", got.get(2).note);
        // a save writes every field again, in the same order
        AlarmReceiver.save(got);
        // A, given no radius, is written back with 0, and missing ringtones and notes become empty
        // fields.
        assertEquals("5000000,6000000,A,0,,\r\n9000000,1000000,C,70,,\r\n-1000000,-2000000,D,10,,m\r\n",
                FileUtil.readFileText(arm1()));
    }

    /** The list screen: an import with no usable line changes nothing; an empty list takes it without asking. */
    @Test
    public void importRules() throws Exception {
        ActivityController<ArrivalAlarmListAct> c = startList();
        ArrivalAlarmListAct a = c.get();
        File csv = new File(dataDir, "bad.csv");
        // Neither line is usable: x and y are not numbers, and 1,2 is too short.
        FileUtil.writeText(csv, "x,y,Z\r\n1,2\r\n", false);
        // The list reads the file to import from this preference, the one a browser pick would
        // have set.
        Prefs.putString(a, "PK_AALCF", csv.getAbsolutePath());
        c.pause();
        // Called between pause and resume, as the framework would deliver a result.
        a.onActivityResult(11, Activity.RESULT_CANCELED, null);
        c.resume();
        // Either no alarm file exists or it holds no alarm, so the import added nothing.
        assertFalse(arm1().exists() && AlarmReceiver.load().size() > 0);

        FileUtil.writeText(csv, "1000000,2000000,Near\r\n", false);
        // Cleared so that a null latest dialog below proves no confirmation was shown.
        ShadowAlertDialog.reset();
        c.pause();
        // The list is empty, so the import runs without asking.
        a.onActivityResult(11, Activity.RESULT_OK, null);
        c.resume();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("Near", AlarmReceiver.load().get(0).name);
        assertEquals(ctx.getString(StringRes.alarmTitle) + "(1)", a.getTitle().toString());
    }
}
