/*
 * Robolectric tests for the track list. A @Before step writes two five-point tracks into group 0
 * and a four-point track into group 1 through RecordStorage, and names them in meta.tsv. Each test
 * then opens KukanAct as the main screen's button does. Tests drive menu actions, dialogs, batch
 * mode, the group menu and the edit tools, and mostly check the outcome in storage rather than
 * only on screen. settle waits for background work by idling the main looper until a condition
 * holds. saved finds the track an edit tool writes by its name prefix. A SearchManager shadow, a
 * small content provider for picked documents, and two servers built from TSV files cover the
 * system pieces the list calls.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.TrackPoint;

import com.selrovio.evverex.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs E1-E7 of shared/JOBS.md: the track list (KukanAct) and the track tools, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KukanActJobsTest.NoGlobalSearchables.class)
public class KukanActJobsTest {
    /** The device has no global searchables (Robolectric's search service answers null). */
    @Implements(SearchManager.class)
    public static class NoGlobalSearchables extends ShadowSearchManager {
        /**
         * The shadow returns an empty list, never null, when the list sets up its search.
         */
        @Implementation
        protected List<SearchableInfo> getSearchablesInGlobalSearch() {
            return new ArrayList<>();
        }
    }

    /**
     * Base time: group 0 tracks start at T0 and at T0 plus one day, the group 1 track at T0 minus
     * one day. meta.tsv is keyed by these values.
     */
    static final long T0 = 1700000000000L;
    Context ctx;
    /**
     * Kept so tests can deliver a new intent to the list, or pause and resume it, after opening
     * it.
     */
    ActivityController<KukanAct> controller;

    /** Two tracks recorded into group 0 the way recording does (separator, then points), one in group 1. */
    @Before
    public void tracks() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ChartActJobsTest.freshFileProvider(); // the share tests (E6, E9) each have their own cache dir
        LinkedHashMap meta = new LinkedHashMap();
        for (int t = 0; t < 2; t++) {
            long start = T0 + t * 86400000L;
            // The separator is written one second before the first point, as recording writes it.
            RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, start - 1000, 0, 0, 0, 0.0F, 0, false, 0);
            for (int i = 0; i < 5; i++) {
                // Points are a minute apart and climb 1 m each. The second track steps twice as
                // far east per point, so the two tracks differ.
                RecordStorage.appendPoint(ctx, 35.68F + i * 0.001F, 139.76F + i * 0.001F * (t + 1), 40 + i, start + i * 60000L, 10, 5, 8, 0.0F, 0, false, 0);
            }
            // The four fields are name, memo, a null third field and an empty fourth. The memo
            // "river memo" is what the search tests find.
            meta.put(start, new String[]{t == 0 ? "Alpha walk" : "Bravo ride", t == 0 ? "river memo" : "hill", null, ""});
        }
        ArrayList pts = new ArrayList();
        // Four points two minutes apart, passed as a list of TrackPoints and written straight into
        // group 1.
        for (int i = 0; i < 4; i++) pts.add(point(34.0F + i * 0.01F, 135.0F, T0 - 86400000L + i * 120000L));
        // The start argument is 1000 ms before the first point, the same offset as the separators
        // of the appended tracks.
        RecordStorage.writeKukanRecords(ctx, 1, T0 - 86400000L - 1000, false, pts);
        meta.put(T0 - 86400000L, new String[]{"Osaka", "", null, ""});
        RecordStorage.writeMetaMap(ctx, meta);
    }

    /** Stands in for the document provider behind the system file picker: names the file, and its bytes are registered with the resolver. */
    public static class Docs extends ContentProvider {
        /**
         * Registers the provider under docs.test and gives the resolver an input stream of the
         * file for that Uri, so the importer can both query the name and read the bytes.
         */
        static Uri uri(Context c, File f) throws Exception {
            Robolectric.setupContentProvider(Docs.class, "docs.test");
            Uri u = Uri.parse("content://docs.test/" + f.getName());
            shadowOf(c.getContentResolver()).registerInputStream(u, new java.io.FileInputStream(f));
            return u;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its projection, returns one row whose display name is the Uri's
         * last segment, such as walk.gpx.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri u) { return "application/gpx+xml"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * E6 values come from a float-to-int cast, which truncates, so a float that lies just below
     * the decimal loses one unit. Altitude is always 10.
     */
    static TrackPoint point(float lat, float lon, long time) {
        TrackPoint p = new TrackPoint();
        p.latitudeE6 = (int) (lat * 1E6);
        p.longitudeE6 = (int) (lon * 1E6);
        p.altitude = 10;
        p.time = time;
        return p;
    }

    /** Opens the track list from the main screen's track-list button. */
    KukanAct openList() {
        // The list is reached through MainAct's button, so the intent carries whatever the main
        // screen puts in it.
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.btnRecList).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(KukanAct.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(KukanAct.class, next).setup();
        KukanAct act = controller.get();
        // Two seconds of looper time let the list's delayed loading and refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return act;
    }

    static List<String> titles(KukanAct act) {
        List<String> out = new ArrayList<>();
        // Rows without a start time, such as the blank end row, are skipped. Each name is field 0
        // of nameMap's entry for the start in ms.
        for (Object o : act.trackList) {
            TrackEntry e = (TrackEntry) o;
            if (e.startTime != null) out.add(((String[]) act.nameMap.get(e.startTime.getTime()))[0]);
        }
        return out;
    }

    static AlertDialog lastDialog() {
        // Idling first makes a dialog posted by the last click appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void e1ListSortAndSwitchGroup() {
        KukanAct act = openList();
        // The default order is newest first: Bravo ride, at T0 plus one day, above Alpha walk.
        assertEquals(List.of("Bravo ride", "Alpha walk"), titles(act));
        assertEquals("Bravo ride", ((TextView) act.listView.getChildAt(0).findViewById(R.id.ltext1)).getText().toString());
        // sort by name: the dialog lists the modes, row 2 is mode 8 (name)
        act.onMenuAction(3);
        AlertDialog d = lastDialog();
        // Row 2 is clicked in the list, then OK applies it.
        d.getListView().performItemClick(null, 2, 2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 2 is only getInt's fallback; the stored mode must be 8.
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("PK_KSORT", 2));
        assertEquals(List.of("Alpha walk", "Bravo ride"), titles(act));
        // switch to group 1
        act.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Pager page 1 is group 1, which holds only the Osaka track.
        assertEquals(1, act.currentGroupId);
        assertEquals(List.of("Osaka"), titles(act));
        // the list's settings screen opens
        act.onMenuAction(1);
        Intent set = shadowOf(act).getNextStartedActivity();
        assertEquals(KukanSettingAct.class.getName(), set.getComponent().getClassName());
        // The settings screen can be built from that intent and does not finish itself at once.
        assertFalse(Robolectric.buildActivity(KukanSettingAct.class, set).setup().get().isFinishing());
    }

    /** Runs the main looper until cond holds (background threads and AsyncTasks finish). */
    static void settle(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 100 rounds of idling plus a 100 ms sleep, about ten seconds, give real
        // background threads time to run. The final idle and assert make a timeout fail the test.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    /** Picks the given GPX text through the track list's import menu; the track starting 2024-05-01T10:00:00Z is imported into a new group, 5. */
    List<TrackPoint> importGpx(String trk) throws Exception {
        KukanAct act = openList();
        // Menu action 11 asks the system picker for a document.
        act.onMenuAction(11);
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File gpx = new File(ctx.getCacheDir(), "walk.gpx");
        // The caller's text supplies the name, description, the opening trkseg and the points; the
        // wrapper adds the closing trkseg, trk and gpx tags.
        Files.writeString(gpx.toPath(), "<?xml version=\"1.0\"?>\n<gpx creator=\"test\"><trk>" + trk + "</trkseg></trk></gpx>\n");
        // Delivering the picked Uri as a successful result starts the import.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Docs.uri(ctx, gpx)));
        // The import counts as done once meta.tsv has a key equal to the first point's time.
        settle(() -> RecordStorage.loadMetaMap(ctx).containsKey(1714557600000L));
        // Group 5 is the new group; the points of its first track are returned.
        return RecordStorage.readRecords(ctx, ((TrackEntry) RecordStorage.readKukanList(ctx, 5).get(0)).trackId, 5);
    }

    @Test
    public void e2ImportGpx() throws Exception {
        List<TrackPoint> points = importGpx("<name>Imported &amp; walk</name><desc>from file</desc><trkseg>\n"
                + "<trkpt lat=\"35.0\" lon=\"135.0\"><ele>12</ele><time>2024-05-01T10:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"35.001\" lon=\"135.002\"><ele>14</ele><time>2024-05-01T10:01:00Z</time></trkpt>\n"
                + "<trkpt lat=\"35.002\" lon=\"135.004\"><ele>15</ele><time>2024-05-01T10:02:00Z</time></trkpt>\n");
        // Five groups existed before the import, plus the new one makes six.
        assertEquals(6, KukanAct.loadGroupMap(ctx).size());
        List<TrackEntry> imported = RecordStorage.readKukanList(ctx, 5);
        assertEquals(1, imported.size());
        // The end time is the last point's time, 120,000 ms after the first key.
        assertEquals(1714557720000L, imported.get(0).endTime.getTime());
        String[] meta = (String[]) RecordStorage.loadMetaMap(ctx).get(1714557600000L);
        // The &amp; entity is decoded in the stored name, and the desc becomes the memo.
        assertEquals("Imported & walk", meta[0]);
        assertEquals("from file", meta[1]);
        assertEquals(3, points.size());
        assertEquals(35000000, points.get(0).latitudeE6); // stored latitude first, as the file gives it
        assertEquals(135000000, points.get(0).longitudeE6);
    }

    /** A point keeps its own (missing) elevation, an empty elevation or a time without zone imports, and six decimals stay exact. */
    @Test
    public void e2ImportGpxPointsWithoutElevationOrZone() throws Exception {
        List<TrackPoint> points = importGpx("<name>Plain</name><trkseg>\n"
                + "<trkpt lat=\"35.681237\" lon=\"139.767125\"><time>2024-05-01T10:00:00.500</time></trkpt>\n"
                + "<trkpt lat=\"35.682\" lon=\"139.768\"><ele>14</ele><time>2024-05-01T10:01:00Z</time></trkpt>\n"
                + "<trkpt lat=\"35.683\" lon=\"139.769\"><ele></ele><time>2024-05-01T10:02:00Z</time></trkpt>\n");
        assertEquals(3, points.size());
        // Six decimals land exactly on E6 values. A time with milliseconds and no zone still
        // imports.
        assertEquals(35681237, points.get(0).latitudeE6);
        assertEquals(139767125, points.get(0).longitudeE6);
        // A point without an ele element gets altitude 0, and the empty ele on the third point
        // does not stop the import.
        assertEquals(0, points.get(0).altitude);
        assertEquals(14, points.get(1).altitude);
    }

    @Test
    public void e3SearchMemo() throws Exception {
        KukanAct act = openList();
        // A search intent delivered to the running list by newIntent, in capitals, still matches
        // the memo "river memo".
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "RIVER"));
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.kukanlist) != null);
        ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.kukanlist);
        // Only Alpha walk's memo contains the text, so the result list has one row.
        assertEquals(1, found.getAdapter().getCount());
        // The app's recent-search suggestions provider; the query is stored there after the
        // search.
        Uri recent = Uri.parse("content://com.selrovio.evverex.ksearcher/suggestions");
        // Storing the query is not immediate, so it is polled as well.
        settle(() -> {
            try (Cursor c = ctx.getContentResolver().query(recent, null, null, null, null)) {
                return c != null && c.moveToFirst() && "RIVER".equals(c.getString(c.getColumnIndex("query")));
            }
        });
    }

    /** A search that started the list runs once: coming back to the list (from the chart, say) does not search again. */
    @Test
    public void e3SearchThatStartedTheListRunsOnce() throws Exception {
        Intent search = new Intent(ctx, KukanAct.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "RIVER");
        // This time the list starts with the search intent itself.
        controller = Robolectric.buildActivity(KukanAct.class, search).setup();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.kukanlist) != null);
        android.app.Dialog found = ShadowDialog.getLatestDialog();
        found.dismiss();
        // Pausing and resuming is what returning from another screen does.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The same dialog object still being the latest means no new result dialog was opened.
        assertTrue(found == ShadowDialog.getLatestDialog());
    }

    /** Ticks the row's batch check box (the list's item click in batch mode). */
    static void tick(KukanAct act, int row) {
        // In batch mode an item click toggles that row's selection; outside it the same click
        // opens the functions dialog.
        act.listView.performItemClick(act.listView.getChildAt(row), row, row);
    }

    @Test
    public void e4BatchExportRefusedMoveAndDelete() throws Exception {
        KukanAct act = openList();
        act.findViewById(R.id.btnBatch).performClick();
        assertTrue(act.batchMode);
        tick(act, 0);
        assertEquals(1, act.selectedIds.size());
        act.findViewById(R.id.ibtnBEditExport).performClick();
        // Export in batch mode is refused with the eu_t_gold toast.
        assertEquals(ctx.getString(R.string.eu_t_gold), ShadowToast.getTextOfLatestToast());
        // move the newest track ("Bravo ride") to the second group, whose page is loaded beside this one
        act.findViewById(R.id.ibtnBEditMove).performClick();
        AlertDialog d = lastDialog();
        ListView groups = d.findViewById(R.id.listGrouplist);
        // Clicking the adapter's view for row 1 selects the second group before OK.
        groups.getAdapter().getView(1, null, groups).performClick();
        d.findViewById(R.id.btnGrouplistOk).performClick();
        // The move runs in the background; it is done when group 1 holds its own track plus the
        // moved one.
        settle(() -> RecordStorage.readKukanList(ctx, 1).size() == 2);
        assertEquals(1, RecordStorage.readKukanList(ctx, 0).size());
        // the destination page lists the moved track beside its own (two rows and the blank end row)
        assertEquals(3, ((ListView) act.listViewMap.get(1)).getAdapter().getCount());
        // The moved track keeps its name entry in meta.tsv.
        assertTrue(RecordStorage.loadMetaMap(ctx).containsKey(T0 + 86400000L));
        // delete the one left in group 0
        if (!act.batchMode) act.findViewById(R.id.btnBatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tick(act, 0);
        act.findViewById(R.id.ibtnBEditDelete).performClick();
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> RecordStorage.readKukanList(ctx, 0).isEmpty());
        // Deleting also removes the track's meta entry.
        assertFalse(RecordStorage.loadMetaMap(ctx).containsKey(T0));
    }

    /** K3: the list's Bluetooth receive; the receive screen closing cancelled, with no result intent, leaves the list as it was. */
    @Test
    public void k3BluetoothReceiveCancelled() throws Exception {
        KukanAct act = openList();
        // With the Bluetooth permissions granted, menu action 4 starts BluetoothAct directly.
        shadowOf(act.getApplication()).grantPermissions(app.evverex.ui.TrackExporter.bluetoothPermissions);
        act.onMenuAction(4);
        ShadowActivity.IntentForResult recv = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(BluetoothAct.class.getName(), recv.intent.getComponent().getClassName());
        // A cancelled result with null data must leave the list unchanged.
        shadowOf(act).receiveResult(recv.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Bravo ride", "Alpha walk"), titles(act));
    }

    /** Opens the group menu (btnGroup) and picks item: 0 add, 1 rename, 2 delete, 3 reorder. */
    static AlertDialog groupMenu(KukanAct act, int item) {
        act.findViewById(R.id.btnGroup).performClick();
        // The item is picked by position, and the dialog it opens is returned.
        lastDialog().getListView().performItemClick(null, item, item);
        return lastDialog();
    }

    @Test
    public void e5GroupsAddRenameDelete() throws Exception {
        KukanAct act = openList();
        // Deleting is refused at first; the refusal message is checked and the five groups stay.
        AlertDialog refused = groupMenu(act, 2);
        assertEquals(ctx.getString(R.string.ka_group_delete_err), shadowOf(refused).getMessage().toString());
        assertEquals(5, KukanAct.loadGroupMap(ctx).size());
        groupMenu(act, 0);
        // Adding makes a sixth group with id 5, which becomes the current page at index 1.
        assertEquals(6, KukanAct.loadGroupMap(ctx).size());
        assertEquals(5, act.currentGroupId);
        assertEquals(1, act.currentIndex);
        // an empty name is refused, then the group is renamed
        AlertDialog rename = groupMenu(act, 1);
        EditText name = (EditText) shadowOf(rename).getView();
        // An empty name brings up the rename error dialog instead of saving.
        name.setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ctx.getString(R.string.ka_group_rename_err), shadowOf(lastDialog()).getMessage().toString());
        rename = groupMenu(act, 1);
        name = (EditText) shadowOf(rename).getView();
        name.setText("Hikes");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A group's name is field 0 of its entry in the group map.
        assertEquals("Hikes", ((String[]) KukanAct.loadGroupMap(ctx).get(5))[0]);
        // The new, empty group is deleted after confirming, and its removal is polled.
        groupMenu(act, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !KukanAct.loadGroupMap(ctx).containsKey(5));
    }

    /** Opens the track functions dialog (trackfunc) of a row. */
    static AlertDialog trackFunctions(KukanAct act, int row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's one-second refresh
        // Outside batch mode a row click opens the track functions dialog.
        act.listView.performItemClick(act.listView.getChildAt(row), row, row);
        return lastDialog();
    }

    @Test
    public void e6EditExportShareDelete() throws Exception {
        KukanAct act = openList();
        // edit name and memo of "Bravo ride"
        trackFunctions(act, 0).findViewById(R.id.btnTfEdit).performClick();
        AlertDialog edit = lastDialog();
        ((EditText) edit.findViewById(R.id.trackset_edit1)).setText("Bravo ride 2");
        ((EditText) edit.findViewById(R.id.trackset_edit2)).setText("windy");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edited name and memo are saved under the track's start time key.
        String[] meta = (String[]) RecordStorage.loadMetaMap(ctx).get(T0 + 86400000L);
        assertEquals("Bravo ride 2", meta[0]);
        assertEquals("windy", meta[1]);
        // save to a folder needs a chosen folder first; share writes the GPX and offers it
        trackFunctions(act, 0).findViewById(R.id.btnTfExport).performClick();
        AlertDialog export = lastDialog();
        // The export file name follows the edited name.
        assertEquals("Bravo ride 2.gpx", ((EditText) export.findViewById(R.id.exp_savename)).getText().toString());
        // Positive saves to a folder; none is chosen, so the result is only the scma_set_err
        // toast.
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.scma_set_err), ShadowToast.getTextOfLatestToast());
        trackFunctions(act, 0).findViewById(R.id.btnTfExport).performClick();
        // Neutral shares: the GPX is written into the cache directory under the file name, then
        // offered.
        lastDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        File gpx = new File(ctx.getCacheDir(), "Bravo ride 2.gpx");
        settle(() -> shadowOf(act).peekNextStartedActivity() != null);
        String text = Files.readString(gpx.toPath());
        // The name is in CDATA, and five points split on "<trkpt " give six parts.
        assertTrue(text, text.contains("<name><![CDATA[Bravo ride 2]]></name>") && text.split("<trkpt ").length == 6);
        Intent share = shadowOf(act).getNextStartedActivity();
        // The send intent may arrive wrapped in a chooser.
        Intent send = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // delete, then the undo link offers the restore
        trackFunctions(act, 0).findViewById(R.id.btnTfDel).performClick();
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deleting, Alpha walk is alone in group 0 and the deleted track's meta entry is
        // gone.
        settle(() -> RecordStorage.readKukanList(ctx, 0).size() == 1);
        assertFalse(RecordStorage.loadMetaMap(ctx).containsKey(T0 + 86400000L));
        TextView undo = act.findViewById(R.id.txtListTop);
        // The top text becomes an undo link counting one deleted item, and clicking it opens a
        // dialog.
        assertEquals(ctx.getString(R.string.ka_undodel_items, 1), undo.getText().toString());
        undo.performClick();
        assertNotNull(lastDialog());
    }

    /** Opens the edit tools (editdesc) of a row and clicks a tool button; returns the tool's dialog. */
    static AlertDialog tool(KukanAct act, String name, int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row index is the track's position in titles, which is list order without blank rows.
        trackFunctions(act, titles(act).indexOf(name)).findViewById(R.id.btnTfEdTool).performClick();
        lastDialog().findViewById(button).performClick();
        return lastDialog();
    }

    /** The points of the track in group 0 whose name starts with prefix, once it is saved. */
    List<TrackPoint> saved(String prefix) throws Exception {
        // A one-element array is used because the lambda cannot assign a local. 0 means not found
        // yet, and the last matching name wins.
        long[] key = {0};
        settle(() -> {
            for (Object e : RecordStorage.loadMetaMap(ctx).entrySet()) {
                java.util.Map.Entry m = (java.util.Map.Entry) e;
                if (((String[]) m.getValue())[0].startsWith(prefix)) key[0] = (Long) m.getKey();
            }
            return key[0] != 0;
        });
        // The meta key is the new track's start time; its TrackEntry in group 0 gives the record
        // index to read.
        for (Object o : RecordStorage.readKukanList(ctx, 0)) {
            TrackEntry e = (TrackEntry) o;
            if (e.startTime.getTime() == key[0]) return RecordStorage.readRecords(ctx, e.trackId, 0);
        }
        // Reached only when meta names the track but group 0 has no entry starting at that time.
        throw new AssertionError("no track at " + key[0]);
    }

    @Test
    public void e7ThinTrimTimeShiftSmooth() throws Exception {
        // a walk at about 3 km/h with one fix 5 km off (a GPS error)
        long s0 = T0 + 7200000L;
        ArrayList pts = new ArrayList();
        // 0.0005° of latitude a minute is about 55 m, roughly 3.3 km/h. Point 3 is shifted 0.05°
        // north, about 5.5 km.
        for (int i = 0; i < 6; i++) pts.add(point(35.0F + i * 0.0005F + (i == 3 ? 0.05F : 0), 135.0F, s0 + i * 60000L));
        RecordStorage.writeKukanRecords(ctx, 0, s0 - 1000, false, pts);
        LinkedHashMap meta = RecordStorage.loadMetaMap(ctx);
        meta.put(s0, new String[]{"Spiky", "", null, ""});
        RecordStorage.writeMetaMap(ctx, meta);
        KukanAct act = openList();
        // "Alpha walk": 5 points a minute apart from T0
        AlertDialog thin = tool(act, "Alpha walk", R.id.btnEditMabiki);
        ((android.widget.SeekBar) thin.findViewById(R.id.mabk_seek)).setProgress(60);
        assertEquals("3", ((TextView) thin.findViewById(R.id.mabk_remain)).getText().toString());
        thin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<TrackPoint> thinned = saved(ctx.getString(R.string.et_mabk_prefix));
        assertEquals(3, thinned.size());
        assertEquals(T0 + 1, thinned.get(0).time); // a saved track's key is always its first time + 1 (EditTools.nextFreeKey)
        // The last kept point is the original last one, 4 minutes in.
        assertEquals(T0 + 240000L, thinned.get(2).time);

        AlertDialog trim = tool(act, "Alpha walk", R.id.btnEditTrim);
        // seconds cut from the start and from the end (points on a bound go too)
        ((EditText) trim.findViewById(R.id.tro_span1)).setText("30");
        ((EditText) trim.findViewById(R.id.tro_span2)).setText("30");
        // Points sit at 0, 60, 120, 180 and 240 s. Cutting 30 s from each end drops the first and
        // last, leaving three from 60 s, stored as T0 + 60000 + 1.
        trim.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<TrackPoint> trimmed = saved(ctx.getString(R.string.et_trim_prefix));
        assertEquals(3, trimmed.size());
        assertEquals(T0 + 60001L, trimmed.get(0).time);

        AlertDialog shift = tool(act, "Alpha walk", R.id.btnEditTimeShift);
        ((EditText) shift.findViewById(R.id.trackset_timeh)).setText("1");
        ((EditText) shift.findViewById(R.id.trackset_timem)).setText("2");
        ((EditText) shift.findViewById(R.id.trackset_times)).setText("3");
        ((android.widget.RadioGroup) shift.findViewById(R.id.trackset_radtime)).check(R.id.trackset_radtime1);
        // 1 h 2 min 3 s adds 3,723 s. The first point gets the +1 of its key; the last does not.
        shift.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<TrackPoint> shifted = saved(ctx.getString(R.string.et_shift_prefix));
        assertEquals(5, shifted.size());
        assertEquals(T0 + 3723001L, shifted.get(0).time);
        assertEquals(T0 + 3723000L + 240000L, shifted.get(4).time);

        // smoothing by a speed limit drops the far fix
        AlertDialog smooth = tool(act, "Spiky", R.id.btnEditSmooth);
        ((android.widget.RadioButton) ((android.widget.RadioGroup) smooth.findViewById(R.id.smo_method_grp)).getChildAt(1)).performClick();
        ((EditText) smooth.findViewById(R.id.smo_speedLimit)).setText("50");
        // The second method with a limit of 50 removes only the far fix, leaving 5 points. Index 3
        // is now the original last point, at 4 minutes.
        smooth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<TrackPoint> smoothed = saved(ctx.getString(R.string.et_errremove_prefix));
        assertEquals(5, smoothed.size());
        assertEquals(s0 + 240000L, smoothed.get(3).time);
    }

    /** An emptied minutes field counts as 0; the hours and seconds still shift the track. */
    @Test
    public void e7TimeShiftWithEmptyMinutes() throws Exception {
        KukanAct act = openList();
        AlertDialog shift = tool(act, "Alpha walk", R.id.btnEditTimeShift);
        ((EditText) shift.findViewById(R.id.trackset_timeh)).setText("1");
        ((EditText) shift.findViewById(R.id.trackset_timem)).setText("");
        ((EditText) shift.findViewById(R.id.trackset_times)).setText("3");
        ((android.widget.RadioGroup) shift.findViewById(R.id.trackset_radtime)).check(R.id.trackset_radtime1);
        shift.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With minutes empty the shift is 1 h plus 3 s, 3,603 s, plus the key's 1 ms.
        assertEquals(T0 + 3603001L, saved(ctx.getString(R.string.et_shift_prefix)).get(0).time);
    }

    @Test
    public void e8MergeTwoTracks() throws Exception {
        KukanAct act = openList();
        AlertDialog pick = tool(act, "Alpha walk", R.id.btnEditMerge);
        ListView others = pick.findViewById(R.id.lstEditTrackList);
        others.performItemClick(null, 0, 0); // "Bravo ride", the later track
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<TrackPoint> merged = saved(ctx.getString(R.string.et_merge_tname_prefix));
        // Five points each come from Alpha walk and Bravo ride.
        assertEquals(10, merged.size());
        assertEquals(T0 + 1, merged.get(0).time);
        // Merged points are strictly ordered in time. The first carries the key's +1 ms, and the
        // last is Bravo ride's final point.
        for (int i = 1; i < 10; i++) assertTrue(merged.get(i - 1).time < merged.get(i).time);
        assertEquals(T0 + 86400000L + 240000L, merged.get(9).time);
    }

    @Test
    public void e9ExportKmlByShare() throws Exception {
        KukanAct act = openList();
        trackFunctions(act, 0).findViewById(R.id.btnTfExport).performClick();
        AlertDialog export = lastDialog();
        ((android.widget.RadioGroup) export.findViewById(R.id.expformat_g)).check(R.id.expformat2);
        assertEquals("Bravo ride.kml", ((EditText) export.findViewById(R.id.exp_savename)).getText().toString());
        export.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(() -> shadowOf(act).peekNextStartedActivity() != null);
        String text = Files.readString(new File(ctx.getCacheDir(), "Bravo ride.kml").toPath());
        // The KML must contain the track's longitude, 139.76.
        assertTrue(text, text.contains("<kml") && text.contains("139.76"));
        Intent share = shadowOf(act).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A touch event at the middle of row pos of the list. */
    static android.view.MotionEvent touch(ListView l, int action, int pos, long down) {
        // The child index is the adapter position minus the first visible position. The event sits
        // at x 10, at the row's vertical middle.
        View row = l.getChildAt(pos - l.getFirstVisiblePosition());
        return android.view.MotionEvent.obtain(down, down + 1000, action, 10, row.getTop() + row.getHeight() / 2, 0);
    }

    @Test
    public void e10GroupReorder() throws Exception {
        KukanAct act = openList();
        List<Integer> before = new ArrayList<>(KukanAct.loadGroupMap(ctx).keySet());
        AlertDialog sort = groupMenu(act, 3);
        DragListView drag = sort.findViewById(R.id.draglist);
        shadowOf(Looper.getMainLooper()).idle();
        // long-press the fourth group and drag it up to the second row
        drag.onTouchEvent(touch(drag, android.view.MotionEvent.ACTION_DOWN, 3, 0));
        drag.onItemLongClick(drag, drag.getChildAt(3), 3, 3);
        drag.onTouchEvent(touch(drag, android.view.MotionEvent.ACTION_MOVE, 1, 0));
        drag.onTouchEvent(touch(drag, android.view.MotionEvent.ACTION_UP, 1, 0));
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinkedHashMap groups = KukanAct.loadGroupMap(ctx);
        // The dragged group is now second and the others keep their order: 0, 3, 1, 2, 4 by old
        // position.
        assertEquals(List.of(before.get(0), before.get(3), before.get(1), before.get(2), before.get(4)), new ArrayList<>(groups.keySet()));
        // Field 1 of the moved group becomes "2", its new row counted from one.
        assertEquals("2", ((String[]) groups.get(before.get(3)))[1]);
        // Reordering leaves the current page at index 0.
        assertEquals(0, act.currentIndex);
    }

    @Test
    public void e11GsiAltitude() throws Exception {
        stubs.GsiAltitudeServer gsi = new stubs.GsiAltitudeServer(new File("stubs/gsi-heights.tsv"));
        try {
            // The server answers heights from the TSV table, and its URL is put in PK_GSIALT_URL
            // before the list opens.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PK_GSIALT_URL", gsi.url()).commit();
            KukanAct act = openList();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            trackFunctions(act, titles(act).indexOf("Alpha walk")).findViewById(R.id.btnTfEdTool).performClick();
            View button = lastDialog().findViewById(R.id.btnEditGsiAlt);
            settle(() -> button.getVisibility() == View.VISIBLE); // the track starts in Japan
            button.performClick();
            // The change is done when the finish toast shows.
            settle(() -> ctx.getString(R.string.et_altchange_t_finish).equals(ShadowToast.getTextOfLatestToast()));
            List<Integer> alts = new ArrayList<>();
            for (Object o : RecordStorage.readKukanList(ctx, 0)) {
                TrackEntry e = (TrackEntry) o;
                if (e.startTime.getTime() == T0) for (Object p : RecordStorage.readRecords(ctx, e.trackId, 0)) alts.add(((TrackPoint) p).altitude);
            }
            // Alpha walk's altitudes were 40 to 44 as written; they now come from the height
            // table.
            assertEquals(List.of(22, 22, 30, 30, 30), alts);
        } finally {
            gsi.stop();
        }
    }

    /** E7: with city names on, each row names where the track starts and ends, or the place a round trip turns at. */
    @Test
    public void e7CityNames() throws Exception {
        // A third group 0 track, two days after T0, that goes out and comes back almost to its
        // start.
        long loop = T0 + 2 * 86400000L;
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, loop - 1000, 0, 0, 0, 0.0F, 0, false, 0);
        float[] lat = {35.68F, 35.682F, 35.684F, 35.682F, 35.6801F}, lon = {139.76F, 139.764F, 139.768F, 139.764F, 139.7601F};
        for (int i = 0; i < 5; i++) RecordStorage.appendPoint(ctx, lat[i], lon[i], 40, loop + i * 60000L, 10, 5, 8, 0.0F, 0, false, 0);
        LinkedHashMap meta = RecordStorage.loadMetaMap(ctx);
        meta.put(loop, new String[]{"Charlie loop", "", null, ""});
        RecordStorage.writeMetaMap(ctx, meta);
        stubs.CityNamesServer names = new stubs.CityNamesServer(new File("stubs/city-places.tsv"));
        try {
            // City names are switched on and pointed at the server's URL before the list opens.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("PK_SCNM", true).putString("PK_CITY_URL", names.url()).commit();
            KukanAct act = openList();
            java.util.Map<Object, Object> resolved = act.cityNameKeeper.resolved;
            // Names resolve in the background; the wait covers three of the tracks.
            settle(() -> resolved.keySet().containsAll(List.of(T0 + 86400000L, T0 - 86400000L, loop)));
            // When the two ends lie in different cities, both names are joined into one label.
            assertEquals("東京都千代田区～中央区", resolved.get(T0 + 86400000L));
            // both ends and every sampled point in one city
            assertEquals("和歌山県和歌山市", resolved.get(T0 - 86400000L));
            // The loop's label names the start city and the place it turns at, through
            // kw_cityname_via.
            assertEquals(ctx.getString(R.string.kw_cityname_via, "東京都千代田区", "中央区"), resolved.get(loop));
            // Going to page 1 and back rebinds group 0's rows, so the newest row, the loop, shows
            // its resolved name in ltext7.
            act.viewPager.setCurrentItem(1);
            act.viewPager.setCurrentItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(resolved.get(loop), ((TextView) act.listView.getChildAt(0).findViewById(R.id.ltext7)).getText().toString());
        } finally {
            names.stop();
        }
    }
}
