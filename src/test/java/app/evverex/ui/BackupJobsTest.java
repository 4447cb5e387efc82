/*
 * Robolectric tests that run the main screen's backup menu end to end. Each test starts from the
 * three tracks that makeTracks writes, clicks through the real dialogs, and lets the app's
 * AsyncTasks and threads run while polling the main looper. It then checks the data files, prefs,
 * toasts, started intents and the entries stored by DriveServer. Drive tests point the app at
 * DriveServer through startDrive and run each GoogleDriveBackupService intent synchronously with
 * runService, so an upload or download is complete before the assertions that follow it.
 */
package app.evverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.DriveServer;
import stubs.SignInStandIn;

/** Jobs I1-I5 (backup, restore, Google Drive) from the main screen's backup menu item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInStandIn.class)
public class BackupJobsTest {
    /**
     * The three start times are 1E8 ms apart and each ends in 0000, so each is 0 modulo 10; the
     * Drive tests build later start times from T3 so that their subfolder number comes from the
     * small offset they add.
     */
    static final long T1 = 1700000000000L, T2 = 1700100000000L, T3 = 1700200000000L;
    Context ctx;
    /**
     * Null unless a test called startDrive; tearDown relies on that.
     */
    DriveServer drive;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Every test, including those that clear the data, begins with the same two groups and
        // three tracks.
        makeTracks(ctx);
    }

    @org.junit.After
    public void tearDown() {
        // Only tests that started the Drive server have anything to stop or delete.
        if (drive == null) return;
        drive.stop();
        // Deletes only the files directly in the temp folder; the folder itself is removed only if
        // it is then empty.
        for (File f : drive.dir.listFiles()) f.delete();
        drive.dir.delete();
    }

    /** The Drive stand-in on 127.0.0.1, set as the app's Drive root URL. */
    DriveServer startDrive() throws Exception {
        drive = new DriveServer(java.nio.file.Files.createTempDirectory("drive").toFile());
        // commit rather than apply, so the URL is written before the app's next Drive call reads
        // it.
        GoogleDriveSync.getPrefs(ctx).edit().putString("p8", drive.rootUrl()).commit();
        return drive;
    }

    /** Runs the service intent the app started (an IntentService's worker, here on the test thread). */
    static void runService(Intent i) {
        // Fails early if the intent targets some other component, which would otherwise fail less
        // clearly in buildService.
        assertEquals(com.selrovio.evverex_impl.GoogleDriveBackupService.class.getName(), i.getComponent().getClassName());
        // Calls onHandleIntent directly on the test thread, so the whole job has finished when
        // this returns.
        Robolectric.buildService(com.selrovio.evverex_impl.GoogleDriveBackupService.class, i).create().get().onHandleIntent(i);
    }

    /** The next start of GoogleDriveBackupService (other services started on the way are skipped). */
    static Intent nextDriveService() {
        Intent i;
        // getNextStartedService removes each intent it returns, so any skipped service intent is
        // gone; the loop returns null once the queue is empty.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A started intent without a component is skipped rather than dereferenced.
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("GoogleDriveBackupService")) return i;
        }
        return null;
    }

    DriveServer.Entry one(String name) {
        List<DriveServer.Entry> l = drive.named(name);
        // The name is the assertion message, so a missing or duplicated Drive entry shows which
        // name failed.
        assertEquals(name, 1, l.size());
        return l.get(0);
    }

    static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the next dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three tracks in two groups ("Walk": T1, T2; "Bike": T3), with their names in meta.tsv. */
    static void makeTracks(Context ctx) throws Exception {
        // Group ids 0 and 1 named "Walk" and "Bike"; the import tests later match groups by these
        // names.
        FileUtil.writeText(TrackExporter.getGroupFile(ctx), "0\tWalk\t0\n1\tBike\t1\n", false);
        track(ctx, 0, T1);
        track(ctx, 0, T2);
        track(ctx, 1, T3);
        LinkedHashMap<Long, String[]> meta = new LinkedHashMap<>();
        // Each meta row has four values, with the track name in the first and the last.
        meta.put(T1, new String[]{"Hill", "", "", "Hill"});
        meta.put(T2, new String[]{"Lake", "", "", "Lake"});
        meta.put(T3, new String[]{"Coast", "", "", "Coast"});
        RecordStorage.writeMetaMap(ctx, meta);
    }

    static void track(Context ctx, int group, long start) throws Exception {
        List<TrackPoint> pts = new ArrayList<>();
        // Five points one minute apart, each 1000 micro-degrees north and east of the last, with
        // altitude rising from 100 to 104.
        for (int i = 0; i < 5; i++) {
            TrackPoint p = new TrackPoint();
            p.latitudeE6 = 35000000 + i * 1000;
            p.longitudeE6 = 139000000 + i * 1000;
            p.altitude = 100 + i;
            p.time = start + i * 60000L;
            pts.add(p);
        }
        // Writes the points as one track of the given group, keyed by its start time.
        RecordStorage.writeKukanRecords(ctx, group, start, false, pts);
    }

    /** Runs the main looper until the condition holds (AsyncTasks and threads run for real). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep, about 10 seconds plus the idle time, before
        // the test fails with "timed out".
        for (int i = 0; i < 500; i++) {
            // Idling first lets results posted from background threads reach the UI before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static MainAct startMain() {
        // setup runs create, start and resume, so the menu is ready to be clicked.
        return Robolectric.buildActivity(MainAct.class).setup().get();
    }

    static AlertDialog openBackupDialog(MainAct act) {
        // Menu item 9 is the backup entry; the title check below fails the test if another dialog
        // opened.
        shadowOf(act).clickMenuItem(9);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.fu_gdexport1_dt), shadowOf(dlg).getTitle().toString());
        return dlg;
    }

    static String title(AlertDialog d) {
        // Gives "" when no dialog exists yet, so waitFor conditions that call this do not throw
        // while nothing is shown.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        // Sorted so the comparison does not depend on the order in which the zip was written.
        Collections.sort(names);
        return names;
    }

    /** I1: menu 9, "export all data": a <ts>.yamatabilog zip of the data files, shared through FileProvider. */
    @Test
    public void exportAllDataSharesZip() throws Exception {
        MainAct act = startMain();
        AlertDialog dlg = openBackupDialog(act);
        // btnBackupCloud starts the export of all data; the test then waits until the finished
        // dialog replaces it.
        dlg.findViewById(R.id.btnBackupCloud).performClick();
        String done = act.getString(R.string.fu_gdexport2_dt);
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(done));
        AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertNotNull(sent);
        // The share may come wrapped in a chooser; the real send intent is then its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/zip", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selrovio.evverex.file", uri.getAuthority());
        // The file name is a date, an underscore and a six-digit time, for example
        // 2024-01-31_235959.yamatabilog.
        assertTrue(uri.getLastPathSegment().matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.yamatabilog"));
        // The zip is looked up under the cache folder "expapp", which is where the FileProvider
        // URI points.
        File shared = new File(new File(ctx.getCacheDir(), "expapp"), uri.getLastPathSegment());
        // Two track files, one per group, plus group.tsv and meta.tsv inside a "yttrk" folder.
        assertEquals(java.util.Arrays.asList("yttrk/0.dat", "yttrk/1.dat", "yttrk/group.tsv", "yttrk/meta.tsv"), entries(shared));
    }

    /** The export of I1, run through the app's WorkoutExportTask; returns the .yamatabilog zip. */
    static File exportZip(MainAct act) throws Exception {
        WorkoutExportTask task = new WorkoutExportTask(act, false);
        task.execute(new Void[0]);
        // The task runs for real, so the test polls its status instead of calling it
        // synchronously; zipFile is read only once the task has FINISHED.
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return task.zipFile;
    }

    static com.selrovio.evverex_impl.GpxImportAct viewFile(File f) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        // setup runs the import activity's onCreate on the VIEW intent, which either starts the
        // next activity or refuses the file.
        return Robolectric.buildActivity(com.selrovio.evverex_impl.GpxImportAct.class, view).setup().get();
    }

    static void clearData(Context ctx) {
        // Deletes only the plain files directly in the data folder; a subfolder that still holds
        // files stays.
        for (File f : new File(RecordStorage.getDataDir(ctx)).listFiles()) f.delete();
    }

    /** I5: VIEW of a .yamatabilog -> GDriveImporter -> the tracks of both groups come back. */
    @Test
    public void importBackupFileRestoresTracks() throws Exception {
        File zip = exportZip(startMain());
        // Clearing after the export leaves an empty data folder, so every track counted at the end
        // must come from the zip.
        clearData(ctx);
        com.selrovio.evverex_impl.GpxImportAct imp = viewFile(zip);
        Intent next = shadowOf(imp).getNextStartedActivity();
        assertEquals(com.selrovio.evverex_impl.GDriveImporter.class.getName(), next.getComponent().getClassName());
        com.selrovio.evverex_impl.GDriveImporter gi = Robolectric.buildActivity(com.selrovio.evverex_impl.GDriveImporter.class, next).setup().get();
        // The dialog shows gdi_load_dm formatted with 2; the wait below needs exactly this text
        // before it confirms.
        String found = gi.getString(R.string.gdi_load_dm, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && found.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The importer finishes itself once the restore has run, which marks the end of the work
        // to check.
        waitFor(gi::isFinishing);
        assertEquals(gi.getString(R.string.gdi_t_success), ShadowToast.getTextOfLatestToast());
        // Three meta rows and a two-one split over groups 0 and 1 match what makeTracks wrote.
        assertEquals(3, RecordStorage.loadMetaMap(ctx).size());
        assertEquals(2, RecordStorage.readKukanList(ctx, 0).size());
        assertEquals(1, RecordStorage.readKukanList(ctx, 1).size());
    }

    /** I5: any other file type is refused with the gold toast; nothing is started. */
    @Test
    public void importOtherFileTypeIsRefused() throws Exception {
        File kml = new File(ctx.getCacheDir(), "track.kml");
        FileUtil.writeText(kml, "<kml/>", false);
        com.selrovio.evverex_impl.GpxImportAct imp = viewFile(kml);
        // The file type alone decides this: the refusal toast appears during setup and no further
        // activity is queued.
        assertEquals(ctx.getString(R.string.eu_t_gold), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(imp).getNextStartedActivity());
    }

    /** The app's own auto backup (run after a track is saved): data files copied into a slot folder. */
    static File autoBackup(Context ctx) throws Exception {
        BackupUtils.restoreAutoBackup(ctx);
        // Waits until BackupUtils reports that the backup files exist, then takes the slot folder
        // it returns.
        waitFor(() -> BackupUtils.hasMultipleBackupFiles(ctx));
        return BackupUtils.getBackupFile(ctx);
    }

    /** I2: btnBackupAutoR1 -> confirm -> GDriveImportTask puts the auto backup back in place of the data. */
    @Test
    public void restoreLocalAutoBackup() throws Exception {
        File slot = autoBackup(ctx);
        // Four files, the same four data files that the export zip holds: two track files,
        // group.tsv and meta.tsv.
        assertEquals(4, slot.listFiles().length);
        clearData(ctx);
        // A track one day after T3 is added to group 1 after the clear, so the restore must
        // replace the data rather than add to it.
        track(ctx, 1, T3 + 86400000L);
        MainAct act = startMain();
        AlertDialog dlg = openBackupDialog(act);
        android.view.View r1 = dlg.findViewById(R.id.btnBackupAutoR1);
        // The button is enabled only because autoBackup made a slot; restoreRefusedWhileRecording
        // covers the disabled case.
        assertTrue(r1.isEnabled());
        r1.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String ok = act.getString(R.string.gdi_t_success);
        waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, RecordStorage.loadMetaMap(ctx).size());
        assertEquals(2, RecordStorage.readKukanList(ctx, 0).size());
        // Group 1 holds only T3 again, so the track added at 964 was dropped by the restore.
        assertEquals(T3, ((TrackEntry) RecordStorage.readKukanList(ctx, 1).get(0)).startTime.getTime());
    }

    /** While recording, the local restore and Drive buttons are off. */
    @Test
    public void restoreRefusedWhileRecording() throws Exception {
        autoBackup(ctx);
        MainAct act = startMain();
        // Set after the activity started but before the dialog opens, so the dialog reads "p1" as
        // true when it is built.
        RecordStorage.getRunPrefs(act).edit().putBoolean("p1", true).commit();
        AlertDialog dlg = openBackupDialog(act);
        // The two local restore buttons and the two Drive buttons are all checked as disabled.
        assertTrue(!dlg.findViewById(R.id.btnBackupAutoR1).isEnabled());
        assertTrue(!dlg.findViewById(R.id.btnBackupAutoR2).isEnabled());
        assertTrue(!dlg.findViewById(R.id.btnBackupCloud).isEnabled());
        assertTrue(!dlg.findViewById(R.id.btnBackupGDOn).isEnabled());
    }

    /**
     * I3: Drive auto backup on: sign-in (request 3, the stand-in's account) -> first-use confirm ->
     * no remote backup -> initial upload -> GoogleDriveBackupService ip0 2 puts every file on Drive;
     * then ip0 4 brings the tracks back into an emptied data folder.
     */
    @Test
    public void driveBackupOnUploadsAndDownloads() throws Exception {
        startDrive();
        MainAct act = startMain();
        AlertDialog dlg = openBackupDialog(act);
        dlg.findViewById(R.id.btnBackupGDOn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(3, signIn.requestCode);
        shadowOf(act).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, SignInStandIn.signInResult());
        shadowOf(Looper.getMainLooper()).idle();
        // The account name comes from the fed sign-in result and is stored by the time the looper
        // is idle.
        assertEquals(SignInStandIn.ACCOUNT, new GoogleDriveSync(act).getAccountName());
        assertEquals(act.getString(R.string.gdbs_firstconfirm_m), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        clickPositive();
        String initial = act.getString(R.string.gdbs_initialupload_dt);
        // The initial-upload dialog appears only after the app finds no remote backup, so the test
        // waits for it.
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(initial));
        clickPositive();
        Intent up = nextDriveService();
        // ip0 2 is the full upload; runService runs it to the end before the Drive checks.
        assertEquals(2, up.getIntExtra("ip0", 0));
        runService(up);

        DriveServer.Entry dev = one(GoogleDriveSync.getDeviceLabel(ctx));
        // The device folder's single parent is the single top folder of that name.
        assertEquals(one("YamatabiLogger").id, dev.parents.get(0));
        String init = one("init").id;
        List<String> names = new ArrayList<>();
        for (DriveServer.Entry e : drive.children(init)) names.add(e.name);
        Collections.sort(names);
        // Each group's track goes up as a compressed .z file with its .idx, all under "init".
        assertEquals(java.util.Arrays.asList("0.dat.z", "0.idx", "1.dat.z", "1.idx"), names);
        for (String n : new String[]{"meta.tsv", "group.tsv", "belong.tsv", "complete.tsv"}) {
            // The four tsv files sit directly in the device folder, not under "init".
            assertEquals(n, dev.id, one(n).parents.get(0));
        }
        // The uploaded meta.tsv matches the local file byte for byte, as text.
        assertEquals(FileUtil.readFileText(RecordStorage.getMetaFile(ctx)), FileUtil.readFileText(drive.content(one("meta.tsv").id)));
        // The index of group 0 lists T1 followed by a tab.
        assertTrue(FileUtil.readFileText(drive.content(one("0.idx").id)).contains(T1 + "\t"));

        clearData(ctx);
        // The device folder id is stored under "p9" of the service's prefs before the download
        // runs into the emptied data folder.
        com.selrovio.evverex_impl.GoogleDriveBackupService.getPrefs(ctx).edit().putString("p9", dev.id).commit();
        Intent down = new Intent(ctx, com.selrovio.evverex_impl.GoogleDriveBackupService.class).putExtra("ip0", 4);
        runService(down);
        assertEquals(3, RecordStorage.loadMetaMap(ctx).size());
        assertEquals(2, RecordStorage.readKukanList(ctx, 0).size());
        assertEquals(1, RecordStorage.readKukanList(ctx, 1).size());
    }

    /** Signed in (the stand-in's account), Drive auto backup on, and a full upload from this device. */
    DriveServer.Entry uploaded() throws Exception {
        startDrive();
        // Stores the account directly, which skips the sign-in dialogs that
        // driveBackupOnUploadsAndDownloads covers.
        GoogleDriveSync.saveAccount(ctx, SignInStandIn.ACCOUNT, "com.google");
        com.selrovio.evverex_impl.GoogleDriveBackupService.setPostTrackEnabled(ctx, true);
        runService(new Intent(ctx, com.selrovio.evverex_impl.GoogleDriveBackupService.class).putExtra("ip0", 2));
        // The returned entry is this device's folder, whose label depends on the device id set at
        // that moment.
        return one(GoogleDriveSync.getDeviceLabel(ctx));
    }

    /** I4 restore: the Drive tracks missing here are listed; the one picked comes back. */
    @Test
    public void driveRestoreOneTrack() throws Exception {
        uploaded();
        clearData(ctx);
        MainAct act = startMain();
        openBackupDialog(act).findViewById(R.id.btnBackupGDRestore).performClick();
        // The first confirm starts the listing of Drive tracks that are missing here.
        clickPositive();
        String choice = act.getString(R.string.gdu_restore_choice);
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(choice));
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // All three tracks are missing after the clear, so all three are listed.
        assertEquals(3, list.getListView().getCount());
        // Item 1 is the second entry; the checks below show that it is T2.
        shadowOf(list).clickOnItem(1);
        clickPositive();
        // Only the picked track comes back, so the meta map ends with exactly one row.
        waitFor(() -> RecordStorage.loadMetaMap(ctx).size() == 1);
        assertTrue(RecordStorage.loadMetaMap(ctx).containsKey(T2));
    }

    /** I4 restore all: every track of this device's Drive backup comes back. */
    @Test
    public void driveRestoreAll() throws Exception {
        uploaded();
        clearData(ctx);
        MainAct act = startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        openBackupDialog(act).findViewById(R.id.btnBackupGDRestoreAll).performClick();
        clickPositive();
        String select = act.getString(R.string.gdu_selectdata_dt), load = act.getString(R.string.gdi_load_dt);
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(select));
        // Three confirms in turn: the start, the data selection, then the load, after which the
        // ip0 4 download is queued.
        clickPositive();
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(load));
        clickPositive();
        Intent down = nextDriveService();
        assertEquals(4, down.getIntExtra("ip0", 0));
        runService(down);
        assertEquals(3, RecordStorage.loadMetaMap(ctx).size());
        assertEquals(1, RecordStorage.readKukanList(ctx, 1).size());
    }

    /** I4 delete: another device's backup folder is offered and removed from Drive. */
    @Test
    public void driveDeleteOtherDeviceBackup() throws Exception {
        // The device id decides the device label, so uploading under "otherdevice" and then
        // "thisdevice" leaves two device folders on Drive.
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "otherdevice");
        DriveServer.Entry other = uploaded();
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "thisdevice");
        runService(new Intent(ctx, com.selrovio.evverex_impl.GoogleDriveBackupService.class).putExtra("ip0", 2));
        MainAct act = startMain();
        openBackupDialog(act).findViewById(R.id.btnBackupGDDeleteDialog).performClick();
        String del = act.getString(R.string.gdu_delete_dt);
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(del));
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only the other device's folder is offered; this device's own folder is not in the list.
        assertEquals(1, list.getListView().getCount());
        shadowOf(list).clickOnItem(0);
        clickPositive();
        // Two confirms follow the pick before the folder is deleted on Drive.
        clickPositive();
        waitFor(() -> !drive.files.containsKey(other.id));
        // This device's folder is still there, one entry under its label.
        assertEquals(1, drive.named(GoogleDriveSync.getDeviceLabel(ctx)).size());
    }

    /** I3 sync: after a new track, the start syncs (ip0 3): only that track goes up, into subfolder "id % 10". */
    @Test
    public void driveSyncUploadsOnlyTheChangedTrack() throws Exception {
        DriveServer.Entry dev = uploaded();
        ctx.getSharedPreferences("GDRVABK", 0).edit().putBoolean("p4", true).commit();
        // 259200000 ms is three days and ends in 0, so t4 is 7 modulo 10 and its file belongs in
        // subfolder "7".
        long t4 = T3 + 3600000L * 24 * 3 + 7;
        track(ctx, 1, t4);
        LinkedHashMap<Long, String[]> meta = RecordStorage.loadMetaMap(ctx);
        meta.put(t4, new String[]{"Bay", "", "", "Bay"});
        RecordStorage.writeMetaMap(ctx, meta);
        // Counted before the sync so that the check below sees only what the sync added.
        int before = drive.files.size();
        // back to the main screen later: the onStart after the one that follows onCreate checks Drive
        org.robolectric.android.controller.ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
        c.pause().stop().restart().resume();
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        // nextDriveService drops the other intents it meets, so each round of waitFor consumes the
        // queue up to the Drive one.
        waitFor(() -> (found[0] = nextDriveService()) != null);
        Intent sync = found[0];
        assertEquals(3, sync.getIntExtra("ip0", 0));
        // The sync intent carries this device's folder id under "ip3".
        assertEquals(dev.id, sync.getStringExtra("ip3"));
        runService(sync);
        DriveServer.Entry z = one(GoogleDriveSync.datFileName(t4) + ".z");
        DriveServer.Entry sub = drive.files.get(z.parents.get(0));
        assertEquals("7", sub.name);
        assertEquals(dev.id, sub.parents.get(0));
        // The sync adds exactly two Drive entries, so the tracks uploaded earlier are not sent
        // again.
        assertEquals(before + 2, drive.files.size());
        // An empty change list after the sync shows that the new track is no longer pending.
        assertTrue(com.selrovio.evverex_impl.GoogleDriveBackupService.getLocalTrackChanges(ctx).isEmpty());
        assertTrue(FileUtil.readFileText(drive.content(one("meta.tsv").id)).contains("Bay"));
    }

    /** A cancelled sign-in stores no account; Drive stays off. */
    @Test
    public void cancelledSignInStoresNoAccount() throws Exception {
        MainAct act = startMain();
        openBackupDialog(act).findViewById(R.id.btnBackupGDOn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        // A cancelled result carries no data intent, which the app must treat as no sign-in.
        shadowOf(act).receiveResult(signIn.intent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!new GoogleDriveSync(act).isSignedIn());
        // No Drive service is queued after a cancelled sign-in.
        assertEquals(null, nextDriveService());
    }

    /**
     * RMERGE (on by default) with tracks already here: only the backup's new tracks are added,
     * matched to local groups by name; a group missing here is created.
     */
    @Test
    public void importMergesByGroupName() throws Exception {
        File zip = exportZip(startMain());
        clearData(ctx);
        // Local group id 3 is named "Walk", the same name as the backup's group 0, so that group
        // must be matched by name and not by id.
        FileUtil.writeText(TrackExporter.getGroupFile(ctx), "3\tWalk\t0\n", false);
        track(ctx, 3, T1);
        LinkedHashMap<Long, String[]> meta = new LinkedHashMap<>();
        meta.put(T1, new String[]{"Hill", "", "", "Hill"});
        RecordStorage.writeMetaMap(ctx, meta);
        Intent next = shadowOf(viewFile(zip)).getNextStartedActivity();
        com.selrovio.evverex_impl.GDriveImporter gi = Robolectric.buildActivity(com.selrovio.evverex_impl.GDriveImporter.class, next).setup().get();
        String found = gi.getString(R.string.gdi_load_dm2, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && found.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        clickPositive();
        waitFor(gi::isFinishing);
        assertEquals(3, RecordStorage.loadMetaMap(ctx).size());
        // Group 3 now holds T1, already here, plus T2 from the backup; T1 was not added a second
        // time.
        assertEquals(2, RecordStorage.readKukanList(ctx, 3).size());
        LinkedHashMap<Integer, String[]> groups = KukanAct.loadGroupMap(ctx);
        // The backup's "Bike" group did not exist here, so the merge created it under a new id,
        // found below by its name.
        assertEquals(2, groups.size());
        int bike = -1;
        for (java.util.Map.Entry<Integer, String[]> g : groups.entrySet()) if (g.getValue()[0].equals("Bike")) bike = g.getKey();
        assertEquals(T3, ((TrackEntry) RecordStorage.readKukanList(ctx, bike).get(0)).startTime.getTime());
    }

    /** I3 one track: a track saved while Drive backup is on is posted alone (ip0 1), then GDR_FINISH goes out. */
    @Test
    public void driveFinishedTrackIsPosted() throws Exception {
        DriveServer.Entry dev = uploaded();
        // Five days is 432000000 ms, ending in 0, so t4 is 3 modulo 10, which the subfolder name
        // "3" below confirms.
        long t4 = T3 + 86400000L * 5 + 3;
        track(ctx, 0, t4);
        LinkedHashMap<Long, String[]> meta = RecordStorage.loadMetaMap(ctx);
        meta.put(t4, new String[]{"Pass", "", "", "Pass"});
        RecordStorage.writeMetaMap(ctx, meta);
        // Queuing the last track of group 0 starts an ip0 1 intent that carries that track's start
        // time in "ip1".
        com.selrovio.evverex_impl.GoogleDriveBackupService.queueTrackBackup(ctx, RecordStorage.getLastKukan(ctx, 0));
        Intent post = nextDriveService();
        assertEquals(1, post.getIntExtra("ip0", 0));
        assertEquals(t4, post.getLongExtra("ip1", 0));
        runService(post);
        DriveServer.Entry z = one(GoogleDriveSync.datFileName(t4) + ".z");
        assertEquals("3", drive.files.get(z.parents.get(0)).name);
        // The pending change list is empty again after the single-track post.
        assertTrue(com.selrovio.evverex_impl.GoogleDriveBackupService.getLocalTrackChanges(ctx).isEmpty());
        assertTrue(FileUtil.readFileText(drive.content(one("meta.tsv").id)).contains("Pass"));
        boolean finished = false;
        // Every broadcast sent during the test is scanned; a single GDR_FINISH is enough.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            finished |= "com.selrovio.evverex.GDR_FINISH".equals(b.getAction());
        }
        assertTrue(finished);
    }
}
