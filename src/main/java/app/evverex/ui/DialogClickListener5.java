/*
 * Dismisses a dialog and shows toasts for one of two click outcomes, chosen by which constructor
 * built the listener. The extra constructor arguments are not kept; onClick uses only the
 * activity, the dialog and kind.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.Date;

public final class DialogClickListener5 implements View.OnClickListener {
    public final KukanAct activity;
    public final AlertDialog dialog;
    /**
     * Set to 1 by the six-argument constructor and to 0 by the five-argument one, so no other
     * value reaches the switch.
     */
    public final int kind;

    public DialogClickListener5(KukanAct a, AlertDialog d, int t, int n, String x1, Date x2) {
        kind = 1;
        activity = a;
        dialog = d;
    }

    public DialogClickListener5(int k0, int t, AlertDialog d, KukanAct a, String x1) {
        kind = 0;
        activity = a;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Toast tst;
        switch (kind) {
            case 1:
                dialog.dismiss();
                tst = Toast.makeText(activity, R.string.eu_t_gold, Toast.LENGTH_SHORT);
                tst.show();
                return;
            case 0:
                dialog.dismiss();
                // The first toast reports whether TrackExporter could ready the SD card. The long
                // toast after it is shown in both outcomes.
                if (!TrackExporter.prepareSdCardForWrite(activity)) {
                    tst = Toast.makeText(activity, R.string.rd_sdcard_err, Toast.LENGTH_LONG);
                } else {
                    tst = Toast.makeText(activity, R.string.eu_t_gold, Toast.LENGTH_SHORT);
                }
                tst.show();

                Toast.makeText(activity, R.string.ka_t_registsmart_err, Toast.LENGTH_LONG).show();
                return;

        }
    }
}
