package androidx.appcompat.widget;

import android.app.Activity;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.MoveTracksThread;
import app.evverex.ui.StatusCallback;

/**
 * The group picked in KukanAct.showMoveGroupDialog: the tracks g (record indexes in group d_3)
 * move there on a MoveTracksThread behind a progress dialog. Code 20000 is the new-group entry.
 * Fields: i the KukanAct, f the activity, h the Runnable run once the move has started.
 */
public final class s_2 implements StatusCallback {
    public final Object i;
    public final Object f;
    public final Object g;
    public final int d_3;
    public final Object h;

    public s_2(KukanAct act, int[] keys, Activity context, int[] indexes, int groupId, Runnable rs) {
        this.i = act;
        this.f = context;
        this.g = indexes;
        this.d_3 = groupId;
        this.h = rs;
    }

    @Override
    public void onStatus(int position, int code, String item) {
        KukanAct act = (KukanAct) i;
        int target = code;
        // The tracks are already in their own group.
        if (target == d_3) { return; }
        if (target == 20000) {
            target = KukanAct.addGroup(act, act.groupMap, null, null);
            act.reloadGroups();
        }
        Activity a = (Activity) f;
        DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(a, a.getString(R.string.ka_move_group_t));
        progress.show();
        new MoveTracksThread(this, target, progress, position, code).start();
        if (h != null) { ((Runnable) h).run(); }
    }
}
