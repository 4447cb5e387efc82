package androidx.appcompat.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selrovio.evverex_impl.KukanAct;

import app.availability.TaggedHelper;
import app.evverex.ui.TrackEntry;

/**
 * Id 1: a row of KukanAct's search results was tapped. The result dialog closes and the track's
 * chart opens under the found name (the memo comes from the stored metadata).
 */
public final class f_2 implements AdapterView.OnItemClickListener {
    public final Object e;
    public final Object f;

    public f_2(Object results, TaggedHelper callback, AlertDialog dialog, int id) {
        this.e = callback;
        this.f = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrackEntry entry = (TrackEntry) parent.getItemAtPosition(position);
        KukanAct act = (KukanAct) ((TaggedHelper) e).value;
        ((AlertDialog) f).dismiss();
        // 105 is KukanAct's chart request code.
        KukanAct.openChart(act, 105, entry, entry.title, null);
    }
}
