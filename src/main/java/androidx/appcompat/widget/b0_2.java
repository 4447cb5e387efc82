package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import app.evverex.ui.TrackEntry;

/**
 * Id 2: a row of KukanAct's track list was tapped. In batch mode the row's check box toggles (its
 * listener keeps selectedIds); otherwise the track's menu opens. The trailing blank row (no start
 * date) does nothing.
 */
public final class b0_2 implements AdapterView.OnItemClickListener {
    public final int d;
    public final Object e;

    public b0_2(int id, Object target) {
        this.d = id;
        this.e = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KukanAct act = (KukanAct) e;
        TrackEntry entry = (TrackEntry) parent.getItemAtPosition(position);
        if (entry == null || entry.startTime == null) { return; }
        if (act.batchMode) {
            CheckBox chk = (CheckBox) view.findViewById(R.id.chkBatch);
            chk.setChecked(!chk.isChecked());
        } else {
            KukanAct.showTrackMenu(act, position, false);
        }
    }
}
