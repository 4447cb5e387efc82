/*
 * On the dialog's positive click, reads the new title and the group id stored as the group
 * selector's tag. It loads the records of the editor's current track and of the track at
 * otherIndex, and merges them only if both are non-empty and in time order. The checks run in
 * order: empty data, reversed start times, then overlap; the first failing check sets the toast. A
 * merge appends the second list, moves only the first point to a free start time, registers the
 * result and, on success, posts the editor's callback.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import util.StringUtil;

/**
 * Appends the records of the item at otherIndex to those of the current item and registers the result as a new track.
 */
public final class MergeClickListener implements DialogInterface.OnClickListener {

    public final MergeTrackListener editor;
    public final EditText textField;
    public final View rootView;
    public final int otherIndex;
    public final String suffix;

    public MergeClickListener(MergeTrackListener editor, EditText textField,
                       View rootView, int otherIndex, String suffix) {
        this.editor = editor; this.textField = textField; this.rootView = rootView;
        this.otherIndex = otherIndex; this.suffix = suffix;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final String sTitle = textField.getText().toString();
        // The selector must carry an Integer tag; a missing tag throws on unboxing.
        int iGrp = (Integer) rootView.findViewById(R.id.btnspi_groupselect).getTag();
        MergeTrackListener e = editor;
        Activity act = e.activity;
        String sSuffix = suffix;
        SimpleDateFormat dispFmt = EditTools.timeFormat;
        final ArrayList<TrackEntry> trackSet = e.items;
        // Both tracks are read with the current track's sourceId; the other track's own sourceId
        // is not consulted.
        int recordType = trackSet.get(e.index).sourceId;
        int fromId = trackSet.get(e.index).trackId;
        int destId = trackSet.get(otherIndex).trackId;
        ArrayList<TrackPoint> recAll1 = RecordStorage.readRecords(act, fromId, recordType);
        ArrayList<TrackPoint> recAll2 = RecordStorage.readRecords(act, destId, recordType);
        boolean isSuccess = false;
        Toast toast;
        if (recAll1.isEmpty() || recAll2.isEmpty()) {
            toast = Toast.makeText(act, R.string.et_merge_t_dataempty, Toast.LENGTH_LONG);
        } else if (recAll1.get(0).time > recAll2.get(0).time) {
            // The second track starts before the first one
            EditTools.debugLog("[0]:" + dispFmt.format(new Date(recAll1.get(0).time)) + " > [0]:" + dispFmt.format(new Date(recAll2.get(0).time)));
            toast = Toast.makeText(act, R.string.et_merge_t_datareverse, Toast.LENGTH_LONG);
        } else if (((TrackPoint) StringUtil.getFromEnd(1, recAll1)).time > recAll2.get(0).time) {
            // The tracks overlap in time
            int last = recAll1.size() - 1;
            EditTools.debugLog("[" + last + "]:" + dispFmt.format(new Date(((TrackPoint) StringUtil.getFromEnd(1, recAll1)).time)) + " > [0]:" + dispFmt.format(new Date(recAll2.get(0).time)));
            toast = Toast.makeText(act, R.string.et_merge_t_datarwrap, Toast.LENGTH_LONG);
        } else {
            EditTools.debugLog("Merge rec1:" + recAll1.size() + " + rec2:" + recAll2.size());
            recAll1.addAll(recAll2);
            long baseTime = recAll1.get(0).time;
            Map tracks = e.tracks;
            // The start time is adjusted against the existing tracks
            long newBaseTime = EditTools.nextFreeKey(baseTime, tracks);
            // Only the first point is changed; later points keep their times, so the gap between
            // the first and second points changes by the shift.
            recAll1.get(0).time = newBaseTime;
            try {
                isSuccess = EditTools.registerTrack(act, iGrp, recAll1, tracks, sTitle, sSuffix, "");
                // A false result leaves toast null, so nothing is shown and the callback is not
                // posted.
                toast = (isSuccess) ? Toast.makeText(act, R.string.et_merge_t_finish, Toast.LENGTH_SHORT) : null;
            } catch (NoSpaceException e2) {
                toast = Toast.makeText(act, NoSpaceException.getNoSpaceMessage(act), Toast.LENGTH_LONG);
            }
        }
        if (toast != null) toast.show();
        if (isSuccess) e.handler.post(e.callback);
    }

}
