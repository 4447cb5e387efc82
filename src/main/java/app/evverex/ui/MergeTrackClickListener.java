/*
 * Opens a track picker for merging. A TrackListAdapter is built from the track list, map and mode
 * and shown in a dialog, and a MergeTrackListener receives item clicks along with the same data,
 * the file name, the handler and the completion task. An empty adapter produces a toast instead of
 * a dialog.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Map;

public final class MergeTrackClickListener implements View.OnClickListener {

	public final Activity activity;

	public final Handler handler;

	public final ArrayList tracks;

	public final Map tracksById;

	public final int mode;

	public final String title;

	public final String fileName;

	public final Runnable onMerged;


	/**
	 * onMerged must be an androidx.fragment.app.c, even though it is stored as a Runnable.
	 */
	public MergeTrackClickListener(Activity activity, Handler handler, ArrayList tracks, Map tracksById, int mode, String title, String fileName, androidx.fragment.app.c onMerged) {
		this.activity = activity;
		this.handler = handler;
		this.tracks = tracks;
		this.tracksById = tracksById;
		this.mode = mode;
		this.title = title;
		this.fileName = fileName;
		this.onMerged = onMerged;
	}

	@Override
	public final void onClick(View v) {
		Activity act = activity;
		Map m = tracksById;
		ArrayList list = tracks;
		TrackListAdapter lstAdp = new TrackListAdapter(act, m, list, mode);
		// With nothing to merge, a toast is shown and the method returns before any layout is
		// inflated.
		if (lstAdp.getCount() == 0) {
			Toast.makeText(act, R.string.et_t_merge_nodata, Toast.LENGTH_LONG).show();
			return;
		}

		LayoutInflater inflater = act.getLayoutInflater();
		// The view is inflated with no parent and not attached; the dialog hosts it through
		// setView.
		View view = inflater.inflate(R.layout.edittracklist, null, false);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtEditTrackTitle);
		String msg = act.getString(R.string.et_merge_title, title);
		txtTitle.setText(msg);
		ListView lstView = (ListView) view.findViewById(R.id.lstEditTrackList);
		lstView.setAdapter(lstAdp);

		android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(act);
		build.setView(view);
		// Cancel only uses ClickHandler code 8.
		build.setNegativeButton(R.string.dialog_cancel, new ClickHandler(8));
		AlertDialog dialog = build.show();
		// The cast always holds because the constructor accepts only this type for onMerged.
		androidx.fragment.app.c run = (androidx.fragment.app.c) onMerged;
		String file = fileName;
		Handler h = handler;
		// The item listener needs the AlertDialog returned by show(), so it is attached only after
		// the dialog exists.
		AdapterView.OnItemClickListener itemListener = new MergeTrackListener(dialog, list, m, file, act, title, mode, h, run);
		lstView.setOnItemClickListener(itemListener);
	}
}
