/*
 * Handles one click on a section action in KukanAct, with the mode fixed by whichever constructor
 * built the listener. The section is given by the from and to bounds and the evTxt description,
 * which every mode passes on.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import tasks.DispatchTask;

import java.util.Date;

/**
 * KukanAct の区間操作用クリックリスナー。mode で処理を切り替える:
 * 0=削除, 1=ダイアログを閉じて openMyTracks, 2=showExportDialog
 */
public final class KukanClickListener2 implements View.OnClickListener {
    public final int mode;
    public final int from;
    public final int to;
    public final String evTxt;
    public final KukanAct act;
    /**
     * Holds the summary AlertDialog in modes 0 and 1 and the start Date in mode 2; onClick casts
     * it to match.
     */
    public final Object arg;

    public KukanClickListener2(KukanAct act, AlertDialog dlgSummary, int from, int to, String evTxt, Date dateStart
    ) {
        this.mode = 1;
        this.act = act;
        this.arg = dlgSummary;
        this.from = from;
        this.to = to;
        this.evTxt = evTxt;
    }

    public KukanClickListener2(int from, int to, AlertDialog dlgSummary, KukanAct act, String s
    ) {
        this.mode = 0;
        this.act = act;
        this.evTxt = s;
        this.from = from;
        this.to = to;
        this.arg = dlgSummary;
    }

    public KukanClickListener2(KukanAct act, int from, int to, String evTxt, Date dateStart
    ) {
        this.mode = 2;
        this.act = act;
        this.from = from;
        this.to = to;
        this.evTxt = evTxt;
        this.arg = dateStart;
    }

    @Override
    public final void onClick(View button) {
        switch (mode) {
            case 0: {
                KukanAct act = this.act;
                // While RecordStorage.isRunFlag1Set is true, deletion is refused with a toast and
                // no confirmation dialog is shown.
                if (RecordStorage.isRunFlag1Set(act)) {
                    Toast.makeText(act, R.string.ka_t_del_err, Toast.LENGTH_LONG).show();
                } else {
                    // The selected index is read at click time, not at construction, and is handed
                    // to showDeleteConfirm inside DispatchTask 11.
                    Integer trkNum = act.selectingIndex;
                    // from is passed wrapped in a one-element array, while to is passed as a plain
                    // int.
                    int[] s = new int[]{from};
                    KukanAct.showDeleteConfirm(act, evTxt, s, to, new DispatchTask(11, this, trkNum));
                }
                break;
            }
            case 1: {
                ((AlertDialog) arg).dismiss();

                int from = this.from;
                int to = this.to;
                String descript = this.evTxt;
                // The summary dialog is already dismissed when openMyTracks is called.
                ExternalUtil.openMyTracks(act, from, to, descript);

                break;
            }
            default: {
                String descript = evTxt;
                Date dateStart = (Date) arg;
                ExternalUtil.showExportDialog(act, from, to, descript, dateStart);
            }
        }
    }
}
