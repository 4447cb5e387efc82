/*
 * Click handler that closes its dialog first and then calls KukanAct.editTrack with the stored
 * activity and position, so the editor opens after the dialog has gone.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.evverex_impl.KukanAct;

/**
 * Closes the dialog, then hands the item position to {@link KukanAct}.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final KukanAct activity;
    public final AlertDialog dialog;
    public final int position;

    public DismissClickListener(KukanAct activity, AlertDialog dialog, int position) {
        this.activity = activity; this.dialog = dialog; this.position = position;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        KukanAct.editTrack(activity, position);
    }
}
