/*
 * Writes one recorded track to four export files on a background thread and reports the outcome
 * through the given Handler. The track's points are read once, then saved as a GPX file and three
 * KML variants whose names share a timestamp prefix built from the supplied date. Each file goes
 * to the folder saved under the "[SAF@AUTOSAVE]" key when one exists, or otherwise through
 * TrackExporter's file helpers using saveDir. The first failed export stops the rest, and the
 * finally block always posts a UiTaskRunnable carrying the success flag.
 */
package app.evverex.ui;

import android.content.Context;
import android.os.Handler;

import saf.SafFile;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class AutoSaveThread extends Thread {

	public final Context context;
	public final int trackId;
	public final Date date;
	public final String description;
	public final Handler handler;

	public final String saveDir;

	public AutoSaveThread(Context context, int fid, Date date, String strdesc, String saveDir, Handler uiHandler) {
		super();
		this.context = context;
		this.trackId = fid;
		this.date = date;
		this.description = strdesc;
		this.handler = uiHandler;
		this.saveDir = saveDir;
	}

	public void run() {

		// Stays false unless every export finishes, so early returns and exceptions are both
		// reported as failure.
		boolean fsuc = false;
		OutputStream fos = null;

		// Checked once, so all four files go to the same kind of destination.
		boolean isSaf = BackupUtils.getSavedUri(context, "[SAF@AUTOSAVE]") != null;

		try {

			// Read the track points
			ArrayList<TrackPoint> pnts = RecordStorage.readRecords(context, trackId, 0);

			// The pattern gives year-month-day, an underscore, then hours, minutes and seconds, so
			// all four names from one run share this prefix.
			String strdate = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(date);
			{
				String fname = strdate + ".gpx";
				if (isSaf) // if an auto save folder is chosen
				{
					SafFile ofile = new SafFile(context, "[SAF@AUTOSAVE]", fname, "application/gpx+xml");
					fos = ofile.openOutputStream();
					// A false result returns at once, and the finally block still closes this
					// stream and posts the failure.
					if (!TrackExporter.writeGpx(context, fname, null, fos, Collections.singletonList(pnts), false, true, description, Collections.emptyList())) {
						return;
					}
					FileUtil.closeOutputStream(fos);
				} else {
					// A null result counts as failure; no stream is opened on this path, so fos
					// stays null for the finally block.
					if (TrackExporter.saveGpxToDataDir(context, saveDir, fname, pnts, true, description, Collections.emptyList()) == null) {
						return;
					}
					fos = null;
				}
			}

			{
				String fname = strdate + ".kml";
				if (isSaf) // if an auto save folder is chosen
				{
					SafFile ofile = new SafFile(context, "[SAF@AUTOSAVE]", fname, "application/vnd.google-earth.kml+xml");
					fos = ofile.openOutputStream();
					// Uses the same writer as the _time variant below, and only the boolean before
					// the list differs: false here, true there.
					if (!TrackExporter.writeTrackKml(context, saveDir, fos, pnts, 0xffff0000, false, Collections.emptyList())) {
						return;
					}
					FileUtil.closeOutputStream(fos);
				} else {
					if (TrackExporter.writeTrackKmlFile(context, saveDir, fname, pnts, 0xffff0000, false, Collections.emptyList()) == null) {
						return;
					}
				}
			}

			{
				String fname = strdate + "_time.kml";
				if (isSaf) // if an auto save folder is chosen
				{
					SafFile ofile = new SafFile(context, "[SAF@AUTOSAVE]", fname, "application/vnd.google-earth.kml+xml");
					fos = ofile.openOutputStream();
					if (!TrackExporter.writeTrackKml(context, saveDir, fos, pnts, 0xffff0000, true, Collections.emptyList())) {
						return;
					}
					FileUtil.closeOutputStream(fos);
				} else {
					if (TrackExporter.writeTrackKmlFile(context, saveDir, fname, pnts, 0xffff0000, true, Collections.emptyList()) == null) {
						return;
					}
				}
			}

			{
				String fname = strdate + "_full.kml";
				if (isSaf) // if an auto save folder is chosen
				{
					SafFile ofile = new SafFile(context, "[SAF@AUTOSAVE]", fname, "application/vnd.google-earth.kml+xml");
					fos = ofile.openOutputStream();
					// The _full variant goes through writeKml with the description, unlike the two
					// track-only KML files.
					if (!TrackExporter.writeKml(context, saveDir, fos, pnts, true, description, Collections.emptyList())) {
						return;
					}
					FileUtil.closeOutputStream(fos);
				} else {
					if (TrackExporter.writeKmlFile(context, saveDir, fname, pnts, true, description, Collections.emptyList()) == null) {
						return;
					}
				}
			}

			fsuc = true;

		} catch (Exception exc) {
			// reported as a failure below
		} finally {
			// Every path closes the stream and reports the result
			FileUtil.closeOutputStream(fos);
			// Posted rather than called, so the result is handled on the handler's thread after
			// this thread's work ends.
			handler.post(new UiTaskRunnable(this, fsuc, 0));
		}
	}

}
