package androidx.activity;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;

import java.util.List;

import app.evverex.ui.ConfirmClickListener;
import app.evverex.ui.ConfirmDialogListener;
import app.evverex.ui.DialogClickListener;
import app.evverex.ui.GroupListSelect;
import app.evverex.ui.SmoothingOptionsDialog;
import app.evverex.ui.WorkoutExportTask;

/**
 * App Runnables kept under this name, one per id:
 * 18 CalendarAct's custom-group link: opens the group list to check the groups to show;
 * 19/20 ConfirmClickListener, 21/22 DialogClickListener, 26/27 ConfirmDialogListener: start the
 * dialog's task once the dialog is closed; 23 MainAct's silent ThinTrackTask: start it;
 * 29 WorkoutExportTask: the export folder could not be created.
 */
public final class e_2 implements Runnable {
    public final int d;
    public final Object e;

    public e_2(int d, Object e) {
        this.d = d;
        this.e = e;
    }

    @Override
    public void run() {
        switch (d) {
            case 18: {
                CalendarAct act = (CalendarAct) e;
                List ids = act.groupIds;
                String[] items = new String[ids.size()];
                int[] codes = new int[ids.size()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = (Integer) ids.get(i);
                    items[i] = (String) act.groupNames.get(codes[i]);
                }
                GroupListSelect select = new GroupListSelect(act, true, items, codes, 0);
                // The groups checked so far start checked; ActionClickListener(2) stores the new
                // choice through the holder (e the activity, f the CalendarAct).
                for (Object id : act.selectedGroups) {
                    select.savedItems.add(act.groupNames.get((Integer) id));
                }
                select.show(act, null, new com.google.android.gms.internal.auth.l_2(13, act, act), act.getString(R.string.ca_customgroup), false);
                return;
            }
            case 19:
            case 20:
                ((ConfirmClickListener) e).host.optionsHelper.execute(new Void[0]);
                return;
            case 21:
            case 22:
                ((DialogClickListener) e).owner.listener.execute(new Void[0]);
                return;
            case 23:
                ((SmoothingOptionsDialog) e).listener.execute(new Void[0]);
                return;
            case 26:
            case 27:
                ((ConfirmDialogListener) e).state.trimWatcher.execute(new Void[0]);
                return;
            case 29:
                Toast.makeText((Activity) ((WorkoutExportTask) e).context, R.string.scma_set_err, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
