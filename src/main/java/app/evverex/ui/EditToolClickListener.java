/*
 * Opens one of three track-editing dialogs for the entry at a fixed list position. mode picks the
 * dialog: 1 a TrimDialog, 0 a SmoothingOptionsDialog, and any other value a TimeShiftDialog. Each
 * branch reads the entry's sourceId and trackId at click time and builds a title from its own
 * prefix string plus label. It then hands over the stored handler, map, callback and the two
 * strings.
 */
package app.evverex.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Map;

public final class EditToolClickListener implements View.OnClickListener {
    public final int index;
    public final ArrayList entries;
    public final Activity activity;
    public final Handler handler;
    /**
     * Stored as a Runnable, but each branch casts it back to androidx.fragment.app.c, the
     * constructor's parameter type.
     */
    public final Runnable callback;
    public final Map map;
    public final String label;
    public final String firstArg;
    public final String secondArg;
    public final int mode;

    public EditToolClickListener(int idx, int md, Activity act, Handler h, androidx.fragment.app.c cb, String lbl, String arg1, String arg2, ArrayList lst, Map prm) {
        mode = md;
        entries = lst;
        index = idx;
        activity = act;
        handler = h;
        map = prm;
        label = lbl;
        callback = cb;
        firstArg = arg1;
        secondArg = arg2;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 1:
                // Looked up on click, so entries must still hold an element at index then.
                int pointIndex = ((TrackEntry) entries.get(index)).sourceId;
                int uploadId = ((TrackEntry) entries.get(index)).trackId;
                String txt = activity.getString(R.string.et_trim_prefix) + " " + label;
                (new TrimDialog(activity, handler, uploadId, pointIndex, map, txt, (androidx.fragment.app.c) callback, firstArg, secondArg))
                        .show2();
                return;
            case 0:
                int pointIndex2 = ((TrackEntry) entries.get(index)).sourceId;
                int uploadId2 = ((TrackEntry) entries.get(index)).trackId;
                // Here the two strings go to showDialog rather than to the constructor, as they do
                // in the other two branches.
                String txt2 = activity.getString(R.string.et_errremove_prefix) + " " + label;

                (new SmoothingOptionsDialog(activity, handler, uploadId2, pointIndex2, map, txt2, (androidx.fragment.app.c) callback))
                        .showDialog(firstArg, secondArg);
                return;
            default:
                int pointIndex3 = ((TrackEntry) entries.get(index)).sourceId;
                int uploadId3 = ((TrackEntry) entries.get(index)).trackId;
                String txt3 = activity.getString(R.string.et_shift_prefix) + " " + label;
                (new TimeShiftDialog(activity, handler, uploadId3, pointIndex3, map, txt3, (androidx.fragment.app.c) callback, firstArg, secondArg))
                        .showDialog();
        }
    }
}
