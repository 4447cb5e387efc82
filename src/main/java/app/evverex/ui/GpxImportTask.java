/*
 * Imports a list of GPX files as stored tracks on a background thread. onPreExecute shows the
 * progress dialog and loads the track meta map into tracks, which doInBackground needs. For each
 * file, doInBackground writes a keyed record and then every point to the kukan file, and adds the
 * track's attributes to the map. onPostExecute reports success or failure and runs the onDone
 * callback.
 */
package app.evverex.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.GpxImportAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class GpxImportTask extends AsyncTask {
	/**
	 * Attributes of the last imported track. onPostExecute reads element 0, the name, for the
	 * success toast.
	 */
	public String[] trackAttributes;
	public final int requestCode;
	public final Activity activity;
	public long newKey;
	public LinkedHashMap tracks;
	public String errorMessage;
	public boolean succeeded;
	public final List gpxFiles;
	public final Runnable onDone;
	public DetachAwareProgressDialog progressDialog;

	public GpxImportTask(Activity activity, ArrayList gpxFiles, int requestCode, SavedDialogTask onDone) {
		this.activity = activity;
		this.gpxFiles = gpxFiles;
		this.requestCode = requestCode;
		this.onDone = onDone;
	}

	@Override
	public final Object doInBackground(Object[] params) {
		Activity activity = this.activity;
		String loadingText = activity.getString(R.string.gpxu_loading_gpx);
		List files = this.gpxFiles;
		// gpxFiles must be non-empty, because 80 / 0 throws. Progress starts at 20% and each file
		// adds 80 / n in integer steps: 3 files give 46%, 72% and 98%.
		int stepPercent = 80 / files.size();
		int progress = 20;
		BackupUtils.showProgressOnUi(activity, this.progressDialog, loadingText + "20%");
		File kukanFile = RecordStorage.getKukanFile(activity, this.requestCode);
		try {
			for (Object obj7 : files) {
				File gpxFile = (File) obj7;
				GpxTrack gpx = GpxUtil.parseGpxFile(gpxFile);
				StringBuilder sb = new StringBuilder();
				sb.append("all count=");
				Rfc3339Parser[] points = (Rfc3339Parser[]) gpx.points;
				sb.append(points.length);
				GpxUtil.logDebug(sb.toString());
				// An empty or timeless file ends the whole import with succeeded false. Files
				// handled before it stay written and registered.
				if (points.length == 0) {
					GpxUtil.logDebug("No data");
					return null;
				}
				if (!gpx.hasTime()) {
					GpxUtil.logDebug("No timedata");
					this.errorMessage = activity.getString(R.string.gu_t_err_notime);
					return null;
				}
				this.trackAttributes = null;
				// The key is the first point's time in ms. If it is taken, it is raised by 1 ms
				// until free, so 1000 and 1001 in use turn 1000 into 1002.
				this.newKey = ((Rfc3339Parser[])gpx.points)[0].toDate().getTime();
				while (this.tracks.containsKey(Long.valueOf(this.newKey))) {
					GpxUtil.logDebug("newKey duplicated:" + this.newKey + ", try +1");
					this.newKey += 1L;
				}
				GpxUtil.logDebug("newKey not used:" + this.newKey);
				// A fixed-value record carrying the new key is written before the track's points.
				RecordStorage.writeRecord(kukanFile, 1.0F, 0.0F, -30000.0F, this.newKey, 0, 0, 0, 0.0F, 0, false, false, 0, 0);
				TrackPoint fields = new TrackPoint();
				for (int i = 0; i < ((Rfc3339Parser[])gpx.points).length; i++) {
					Rfc3339Parser point = ((Rfc3339Parser[])gpx.points)[i];
					// The first point is stored with newKey rather than its own time, so it
					// matches the key even after a collision bump.
					long time = i == 0 ? this.newKey : point.toDate().getTime();
					String timeZone = point.timeZone;
					if (timeZone == null) {
						RecordStorage.writeRecordE6(kukanFile, point.month, point.year, point.day, time, 0, 0, 0, 0.0F, 0, false, false, point.kind, 0);
					} else {
						// fields is reused across points. parseFields only sets extra2 and extra3
						// when the record has them, so a short record keeps the previous point's
						// values.
						TrackPoint.parseFields(fields, timeZone);
						int extra2 = fields.extra2;
						byte kindByte = point.kind;
						// A positive point kind wins. Otherwise the parsed extra2 is used: kind 0
						// with extra2 5 stores 5.
						int flagValue = kindByte > 0 ? (int)kindByte : extra2;
						RecordStorage.writeRecordE6(kukanFile, point.month, point.year, point.day, time, fields.speedType, fields.sensorFlag, fields.sequence, fields.ratio, fields.extra1, fields.flagged, false, flagValue, fields.extra3);
					}
				}
				String trackName = (String) gpx.name;
				// Falls back to the file name when the GPX has no name.
				if (trackName == null || trackName.length() == 0) {
					trackName = gpxFile.getName();
				}
				this.trackAttributes = new String[]{trackName, (String) gpx.desc, gpx.mobileApn, (String) gpx.creator};
				GpxUtil.logDebug("attrib=" + Arrays.toString(this.trackAttributes));
				this.tracks.put(Long.valueOf(this.newKey), this.trackAttributes);
				// The meta map is saved after each file, so each completed track is recorded even
				// if a later file fails.
				RecordStorage.writeMetaMap(activity, this.tracks);
				GpxUtil.logDebug("New trackname saved:" + trackName);
				GoogleDriveBackupService.addLocalTrackChange(activity, this.newKey);
				progress += stepPercent;
				BackupUtils.showProgressOnUi(activity, this.progressDialog, loadingText + progress + "%");
			}
			this.succeeded = true;
		} catch(WrappedException | FileNotFoundException | NoSpaceException ex) {
		}
		return null;
	}

	@Override
	public final void onPostExecute(Object result) {
		BackupUtils.dismissSafely(this.progressDialog);
		Activity activity = this.activity;
		if (this.succeeded) {
			// The loaded toast appears only for requestCode 0 and names the last file's track.
			if (this.requestCode == 0) {
				Toast.makeText(activity, activity.getString(R.string.gu_t_loaded, this.trackAttributes[0]), 1).show();
			}
			Runnable onDone = this.onDone;
			// onDone runs only on success and only while the activity is not finishing.
			if (onDone != null && activity != null) {
				if (!activity.isFinishing()) {
					onDone.run();
				}
			}
		} else {
			if (this.errorMessage == null) {
				this.errorMessage = activity.getString(R.string.gdi_t_failed);
			}
			Toast.makeText(activity, this.errorMessage, 1).show();
		}
		// A GpxImportAct host is always closed after the import, whether it succeeded or failed.
		if (activity != null && !activity.isFinishing() && activity instanceof GpxImportAct) {
			activity.finish();
		}
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		Activity activity = this.activity;
		(progressDialog = BackupUtils.createProgressDialog(activity, activity.getString(R.string.gpxu_loading_gpx))).show();
		// tracks must be loaded here, before doInBackground reads it for key checks.
		this.tracks = RecordStorage.loadMetaMap(activity);
	}
}
