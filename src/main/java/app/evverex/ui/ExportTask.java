/*
 * Exports a range of records as a GPX or KML file on a background thread. onPreExecute shows a
 * progress dialog. doInBackground loads the records and optional note rows, then writes them
 * either to a stream in the saved export folder or to a file under dirName. It records success,
 * outputPath and the file type in fields that onPostExecute reads after the background work ends.
 * onPostExecute then closes the progress dialog and either shows the output path, offers a share
 * intent, or shows an error dialog.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.selrovio.evverex.R;

import saf.SafFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

public final class ExportTask extends AsyncTask {

	public final Activity activity;
	public final int endIndex;
	public final Date date;
	public final String dirName;
	public final String fileName;
	public final boolean withPhotos;
	public final int format;
	public final int startIndex;
	public final int maxPoints;
	public final boolean withWaypoints;
	public final boolean withNotes;

	// バックグラウンド実行中のプログレスダイアログ
	public DetachAwareProgressDialog progressDialog;

	public boolean success;
	public String outputPath;
	public int fileType;
	public String fileTypeName;

	public ExportTask(Activity activity, String fileName, int format,
					  int startIndex, int endIndex, String dirName, Date date, int maxPoints, boolean withPhotos, boolean withWp, boolean withNotes) {
		super();
		this.activity = activity;
		this.fileName = fileName;
		this.format = format;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.dirName = dirName;
		this.date = date;
		this.maxPoints = maxPoints;
		this.withPhotos = withPhotos;
		this.withWaypoints = withWp;
		this.withNotes = withNotes;
	}

	@Override
	public final Object doInBackground(Object[] voids) {
		// success is reset first, so any exception below leaves it false.
		success = false;

		final Activity act = this.activity;
		final String fn = this.fileName;

		OutputStream os = null;
		try {
			LinkedHashMap<Long,String[]> groupInfo = RecordStorage.loadMetaMap(act);
			String dir1Name = null;
			// dir1Name comes from the metadata row keyed by date's millisecond time; it stays null
			// when no such row exists.
			if(groupInfo.get(date.getTime())!=null) dir1Name = (String) androidx.fragment.app.g_2.B(groupInfo.get(date.getTime())).h;

			Uri treeUri = null;
			treeUri = BackupUtils.getSavedUri(act, "[SAF@EXPORT]");

			// A stream is opened only when photos are included and an export folder URI is saved.
			// Otherwise os stays null and every branch below writes a file under dirName.
			if (withPhotos && treeUri != null) {
				SafFile safFile = new SafFile(act, "[SAF@EXPORT]", fn, (format == 0)? "application/gpx+xml" : "application/vnd.google-earth.kml+xml");
				os = safFile.openOutputStream();
			}

			// 出力先パス
			String dirPath = "";
			if (treeUri != null) {
				// dirPath is only used as the reported location of a stream write. It stays empty
				// when no folder URI exists.
				dirPath = BackupUtils.getFileNameFromUri(treeUri) + File.separator + this.fileName;
			}

			ArrayList range = RecordStorage.readRecords(act, this.startIndex, this.endIndex);
			ArrayList extendedRows = new ArrayList();
			if (withNotes) {
				ArrayList tsv = ExternalUtil.fetchTsvTracks(act, range);
				// A null result from the notes lookup is treated as no extra rows.
				extendedRows.addAll((tsv != null) ? tsv : new ArrayList());
			}

			if (this.format == 0) {
				// GPX format
				this.fileType = 1;
				this.fileTypeName = "GPX";

				// If the stream write returns false, the export falls back to a file under
				// dirName, and outputPath becomes that file's path instead of dirPath.
				if (os != null) {
					boolean saved = TrackExporter.writeGpx(this.activity, this.fileName, null, os, Collections.singletonList(range), false, this.withWaypoints, dir1Name, extendedRows);
					if (saved) {
						this.outputPath = dirPath;
					} else {
						this.outputPath = TrackExporter.saveGpxToDataDir(this.activity, this.dirName, this.fileName, range, this.withWaypoints, dir1Name, extendedRows);
					}
				} else {
					this.outputPath = TrackExporter.saveGpxToDataDir(this.activity, this.dirName, this.fileName, range, this.withWaypoints, dir1Name, extendedRows);
				}

			} else if (this.format == 1 || this.format == 2) {
				// TRACK/TRACK2 KML
				this.fileType = 2;
				this.fileTypeName = "KML";
				// Formats 1 and 2 share the track KML writer and differ only in the isTrack2 flag.
				// Format 3 goes to the route writer, which also takes waypoints.
				boolean isTrack2 = (this.format == 2);

				if (os != null) {
					boolean saved = TrackExporter.writeTrackKml(this.activity, this.dirName, os, range, this.maxPoints, isTrack2, extendedRows);
					if (saved) {
						this.outputPath = dirPath;
					} else {
						this.outputPath = TrackExporter.writeTrackKmlFile(this.activity, this.dirName, this.fileName, range, this.maxPoints, isTrack2, extendedRows);
					}
				} else {
					this.outputPath = TrackExporter.writeTrackKmlFile(this.activity, this.dirName, this.fileName, range, this.maxPoints, isTrack2, extendedRows);
				}

			} else if (this.format == 3) {
				// ROUTE KML
				this.fileType = 2;
				this.fileTypeName = "KML";

				if (os != null) {
					boolean saved = TrackExporter.writeKml(this.activity, this.dirName, os, range, this.withWaypoints, dir1Name, extendedRows);
					if (saved) {
						this.outputPath = dirPath;
					} else {
						this.outputPath = TrackExporter.writeKmlFile(this.activity, this.dirName, this.fileName, range, this.withWaypoints, dir1Name, extendedRows);
					}
				} else {
					this.outputPath = TrackExporter.writeKmlFile(this.activity, this.dirName, this.fileName, range, this.withWaypoints, dir1Name, extendedRows);
				}
			}

			// For any format other than 0 to 3, nothing is written and outputPath stays null.
			// onPostExecute then takes the error path even though success is true.
			FileUtil.closeOutputStream(os);
			this.success = true;
		} catch (Exception ex) {
			// The stream is closed on both the success and the exception paths; on an exception
			// success stays false.
			FileUtil.closeOutputStream(os);
		}
		return null;
	}

	@Override
	public final void onPostExecute(Object result) {
		// プログレスダイアログを閉じる
		BackupUtils.dismissSafely(this.progressDialog);

		// 成功時のダイアログ表示と以降の処理を継続
		if (this.success && this.outputPath != null) {
			String fileTypeName = this.fileTypeName;
			int fileType = this.fileType;

			// With photos, the path is only shown in a dialog, whether the file landed in the
			// export folder or in the dirName fallback. Without photos, the file is shared
			// instead.
			if (this.withPhotos) {
				// 出力先を表示して終了
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
				dialogBuilder.setTitle(this.activity.getString(R.string.ka_export_dt, fileTypeName));
				dialogBuilder.setMessage(this.outputPath);
				dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogClickListener2(23));
				dialogBuilder.show();
			} else {
				// 共有メニューを表示
				File shareFile = new File(this.outputPath);
				// If the file cannot be read, the failure is only logged and no dialog appears.
				if (!shareFile.canRead()) {
					String mismatchMsg = "share file can't read:" + this.outputPath;
					ExternalUtil.logDebug(mismatchMsg);
					return;
				}

				String mime = "";
				// The MIME type follows fileType as set in doInBackground: 1 is GPX and 2 is KML.
				if (fileType == 1) {
					mime = "application/gpx+xml";
				} else if (fileType == 2) {
					mime = "application/vnd.google-earth.kml+xml";
				} else {
					String errorMsg = "Invalid fileType=" + fileType;
					ExternalUtil.logDebug(errorMsg);
					return;
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType(mime);

				RecordStorage.putFileExtra(this.activity, intent, shareFile);
				ExternalUtil.startShareIntent(this.activity, intent);
			}
			return;
		}


		// エラー時のダイアログ表示
		String extraMsg = "";
		// The error text reports a storage problem when the SD card cannot be prepared for
		// writing; otherwise it gives the generic export error followed by the file name.
		if (!TrackExporter.prepareSdCardForWrite(this.activity)) {
			extraMsg = this.activity.getString(R.string.rd_sdcard_err);
		} else {
			// それ以外はファイル名を付けておく
			extraMsg = this.activity.getString(R.string.ka_export_err_dm) + "\n" + this.fileName;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
		dialogBuilder.setTitle(this.activity.getString(R.string.ka_export_err_dt, this.fileTypeName));
		dialogBuilder.setMessage(extraMsg);
		dialogBuilder.setPositiveButton(R.string.dialog_close, new DialogClickListener2(22));
		dialogBuilder.show();
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();

		// The dialog is created before the background work starts, so onPostExecute always has it
		// to dismiss.
		this.progressDialog = BackupUtils.createProgressDialog(this.activity, this.activity.getString(R.string.eu_exporting));
		this.progressDialog.show();
	}
}
