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
import org.robolectric.shadows.ShadowToast;

/** Jobs I1-I5 (backup, restore, Google Drive) from the main screen's backup menu item. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    static final long T1 = 1700000000000L, T2 = 1700100000000L, T3 = 1700200000000L;
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        makeTracks(ctx);
    }

    /** Three tracks in two groups ("Walk": T1, T2; "Bike": T3), with their names in meta.tsv. */
    static void makeTracks(Context ctx) throws Exception {
        FileUtil.writeText(TrackExporter.getGroupFile(ctx), "0\tWalk\t0\n1\tBike\t1\n", false);
        track(ctx, 0, T1);
        track(ctx, 0, T2);
        track(ctx, 1, T3);
        LinkedHashMap<Long, String[]> meta = new LinkedHashMap<>();
        meta.put(T1, new String[]{"Hill", "", "", "Hill"});
        meta.put(T2, new String[]{"Lake", "", "", "Lake"});
        meta.put(T3, new String[]{"Coast", "", "", "Coast"});
        RecordStorage.writeMetaMap(ctx, meta);
    }

    static void track(Context ctx, int group, long start) throws Exception {
        List<TrackPoint> pts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TrackPoint p = new TrackPoint();
            p.latitudeE6 = 35000000 + i * 1000;
            p.longitudeE6 = 139000000 + i * 1000;
            p.altitude = 100 + i;
            p.time = start + i * 60000L;
            pts.add(p);
        }
        RecordStorage.writeKukanRecords(ctx, group, start, false, pts);
    }

    /** Runs the main looper until the condition holds (AsyncTasks and threads run for real). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }

    static MainAct startMain() {
        return Robolectric.buildActivity(MainAct.class).setup().get();
    }

    static AlertDialog openBackupDialog(MainAct act) {
        shadowOf(act).clickMenuItem(9);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.fu_gdexport1_dt), shadowOf(dlg).getTitle().toString());
        return dlg;
    }

    static String title(AlertDialog d) {
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** I1: menu 9, "export all data": a <ts>.yamatabilog zip of the data files, shared through FileProvider. */
    @Test
    public void exportAllDataSharesZip() throws Exception {
        MainAct act = startMain();
        AlertDialog dlg = openBackupDialog(act);
        dlg.findViewById(R.id.btnBackupCloud).performClick();
        String done = act.getString(R.string.fu_gdexport2_dt);
        waitFor(() -> title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).equals(done));
        AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertNotNull(sent);
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/zip", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selrovio.evverex.file", uri.getAuthority());
        assertTrue(uri.getLastPathSegment().matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.yamatabilog"));
        File shared = new File(new File(ctx.getCacheDir(), "expapp"), uri.getLastPathSegment());
        assertEquals(java.util.Arrays.asList("yttrk/0.dat", "yttrk/1.dat", "yttrk/group.tsv", "yttrk/meta.tsv"), entries(shared));
    }
}
