/*
 * Handles the pick of a second track in a merge chooser: it closes the chooser, looks up the
 * picked track's names and opens a confirmation dialog. That dialog shows both names, the
 * straight-line distance between a point of the track at index and the first point of the picked
 * track, an editable merged name and a group button. Its OK button hands the picked position and
 * the default name to MergeClickListener.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.evverex.R;

import util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

public final class MergeTrackListener implements AdapterView.OnItemClickListener {
    
    public final ArrayList items;
    public final AlertDialog dialog;
    /**
     * Keyed by track start time in milliseconds; each value is the String[] handed to B below.
     */
    public final Map tracks;
    /**
     * Position in items of the other track. Its sourceId and trackId feed the distance and the
     * group button.
     */
    public final int index;
    public final Activity activity;
    public final Handler handler;
    public final String name;
    public final Runnable callback;
    public final String newName;

    public MergeTrackListener(AlertDialog alertDialog, ArrayList arrayList, Map map, String str, Activity activity, String str2, int i, Handler h, androidx.fragment.app.c cVar) {
        this.dialog = alertDialog;
        this.items = arrayList;
        this.tracks = map;
        this.name = str;
        this.activity = activity;
        this.newName = str2;
        this.index = i;
        this.handler = h;
        this.callback = cVar;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.dialog.dismiss();
        ArrayList arrayList = this.items;
        Long time = ((TrackEntry) arrayList.get(i)).startTime.getTime();
        // Looked up with the picked entry's start time as a Long key.
        String[] strArr = (String[]) this.tracks.get(time);
        androidx.fragment.app.g_2 B2 = androidx.fragment.app.g_2.B(strArr);
        String str = (String) B2.e;
        String str2 = (String) B2.h;
        // A non-empty name replaces the looked-up value as the default merged name.
        if (!TextUtils.isEmpty(this.name))
            str2 = this.name;

        int gid = 0;
        Activity activity = this.activity;
        View inflate = activity.getLayoutInflater().inflate(R.layout.track_merge, null);
        ((TextView) inflate.findViewById(R.id.trkmerge_kname1)).setText(this.newName);
        ((TextView) inflate.findViewById(R.id.trkmerge_kname2)).setText(str);
        TextView distanceText = (TextView) inflate.findViewById(R.id.trkmerge_distance);

        // GetDistances
        String replaceStr3 = null;
        int fdistance = 0;
        {
            // Both tracks are read with this source id, which belongs to the entry at index.
            gid = ((TrackEntry) arrayList.get(this.index)).sourceId;
            int tid1 = ((TrackEntry) arrayList.get(this.index)).trackId;
            int tid2 = ((TrackEntry) arrayList.get(i)).trackId;

            ArrayList<TrackPoint> firstTrackData = RecordStorage.readRecords(activity, tid1, gid);
            TrackPoint firstPoint = (TrackPoint) StringUtil.pick(1, firstTrackData);
            int endLon = firstPoint.longitudeE6;
            int endLat = firstPoint.latitudeE6;

            ArrayList<TrackPoint> secondTrackData = RecordStorage.readRecords(activity, tid2, gid);
            // Requires the picked track to have at least one point.
            TrackPoint lastPoint = secondTrackData.get(0);
            int startLon = lastPoint.longitudeE6;
            int startLat = lastPoint.latitudeE6;

            float[] results = new float[3];
            // E6 values are millionths of a degree, so 12345678 becomes 12.345678.
            Location.distanceBetween(endLat / 1E6f, endLon / 1E6f, startLat / 1E6f, startLon / 1E6f, results);
            // Rounds metres half up, so 1234.6 becomes 1235.
            fdistance = (int) (results[0] + 0.5d);
            replaceStr3 = ExternalUtil.formatDistance(fdistance);
        }
        distanceText.setText(replaceStr3);

        EditText editTextview = (EditText) inflate.findViewById(R.id.trkmerge_kname_out);
        editTextview.setText(activity.getString(R.string.et_merge_tname_prefix) + " " + this.newName);

        final Button btn = (Button) inflate.findViewById(R.id.btnspi_groupselect);
        EditTools.setupGroupButton(activity, btn, gid);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.et_merge_confirm_dt)
            .setView(inflate)
            .setPositiveButton(R.string.dialog_ok, new MergeClickListener(this, editTextview, inflate, i, str2))
            .setNegativeButton(R.string.dialog_cancel, new ClickHandler(9));
        builder.show();
    }
}
