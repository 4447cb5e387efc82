/*
 * Opens a MabikiOptionDialog for one track entry when a view is clicked. The constructor only
 * stores its arguments. onClick reads the entry's ids from the list at click time and passes them
 * to the dialog, along with the stored handler, map, callback, code and the two strings.
 */
package app.evverex.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Map;

public final class BackupClickListener implements View.OnClickListener {
    public final int index;
    public final ArrayList entries;
    public final Activity activity;
    public final Handler handler;
    /**
     * Holds the androidx.fragment.app.c given to the constructor; onClick casts it back to that
     * type for the dialog.
     */
    public final Runnable callback;
    public final Map map;
    public final String label;
    public final String firstArg;
    public final String secondArg;
    public final int code;

    public BackupClickListener(int idx, int opt, Activity act, Handler h, androidx.fragment.app.c cb, String lbl, String arg1, String arg2, ArrayList e, Map prm) {
        entries = e;
        index = idx;
        activity = act;
        handler = h;
        map = prm;
        label = lbl;
        callback = cb;
        code = opt;
        firstArg = arg1;
        secondArg = arg2;
    }

    @Override
    public void onClick(View v) {
        // The entry is looked up only when the view is clicked, so index must still fall inside
        // entries at that moment.
        int pointIndex2 = ((TrackEntry) entries.get(index)).sourceId;
        int uploadId3 = ((TrackEntry) entries.get(index)).trackId;
        String txt3 = activity.getString(R.string.et_mabk_prefix) + " " + label;
        (new MabikiOptionDialog(activity, handler, uploadId3, pointIndex2, map, txt3, (androidx.fragment.app.c) callback, code, firstArg, secondArg))
                .showOptionDialog();
    }
}
