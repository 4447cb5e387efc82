/*
 * Exports the records between from and to as a GPX file and sends it to one specific app through a
 * SEND intent.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class GpxShareRunnable implements Runnable {
    public final Activity activity;
    public final String name, note;
    public final int from, to;

    public GpxShareRunnable(Activity a, int i, int i2, String n, String na) { activity = a; from = i; to = i2; name = n; note = na; }

    public final void run() {
        Activity a = activity;
        ArrayList recs = RecordStorage.readRecords(a, from, to);
        // ':' and '/' are replaced so the name forms a single file name; for example "12:30/run"
        // becomes "12-30-run.gpx".
        String fileName = name.replace(":", "-").replace("/", "-") + ".gpx";
        // Nougat and later write into the app's cache directory; older versions use the external
        // export directory.
        File exportGpxFile = new File(RecordStorage.isNougatOrLater() ? a.getCacheDir().getAbsolutePath() : ExternalUtil.getExportDir(a), fileName);
        String finalGpxFilePath = TrackExporter.writeGpxFile(activity, name, null, exportGpxFile, recs, false, true, note, Collections.emptyList());
        // A null path means writing failed, and nothing is shared.
        if (finalGpxFilePath == null) return;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setPackage("com.selrovio.dmap_upload");
        intent.setType("application/gpx+xml");
        RecordStorage.putFileExtra(a, intent, new File(finalGpxFilePath));
        a.startActivity(intent);
    }
}
