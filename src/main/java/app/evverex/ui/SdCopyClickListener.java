/*
 * Each instance serves one button, and its behaviour is fixed by the mode passed at construction.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.SdCopyKitkatAct;

/**
 * Mode 0 asks for confirmation, with both the evverexDir and sdAppDir paths in the message. Any
 * other mode closes the activity.
 */
public final class SdCopyClickListener implements View.OnClickListener {
    public final int mode;
    public final SdCopyKitkatAct activity;
    
    public SdCopyClickListener(SdCopyKitkatAct activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        final SdCopyKitkatAct act = this.activity;
        if (this.mode == 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(R.string.scka_copy1_dt);
            // The two absolute paths fill the message's format arguments in order: evverexDir
            // first, then sdAppDir.
            b.setMessage(act.getString(R.string.scka_copy1_dm ,
                    act.evverexDir.getAbsolutePath() , act.sdAppDir.getAbsolutePath()));
            // Building and showing the dialog starts nothing by itself; any further work happens
            // only when a button's listener runs.
            b.setPositiveButton(R.string.dialog_ok, new androidx.preference.g_2(9,act));
            b.setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(2));
            b.show();
        } else {
            // Every mode other than 0, not just one particular value, closes the activity.
            act.finish();
        }
    }

}
