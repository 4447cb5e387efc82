/*
 * Reads the dialog's radio groups only when a button is pressed, so the choices in effect at that
 * moment decide the export.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.ChartView;

/**
 * The chart export dialog's buttons: kind 1 saves, kind 0 shares. The first format is PNG, the
 * second CSV; the second distance choice (3D) is passed on as ExternalUtil.exportChart's CSV flag.
 */
public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final EditText nameText;
    public final int[] formatIds;
    public final RadioGroup formatGroup;
    public final int[] distIds;
    public final RadioGroup distGroup;
    public final ChartAct activity;
    public final ChartView chartView;
    public final String name;
    /**
     * 0 shares and any other value saves; it is passed on as exportChart's last flag.
     */
    public final int kind;

    public ExportClickListener(EditText nameText, int[] formatIds, RadioGroup formatGroup, int[] distIds,
            RadioGroup distGroup, ChartAct activity, ChartView chartView, String name, int kind) {
        this.nameText = nameText;
        this.formatIds = formatIds;
        this.formatGroup = formatGroup;
        this.distIds = distIds;
        this.distGroup = distGroup;
        this.activity = activity;
        this.chartView = chartView;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, because the kind fixed at construction decides between
        // share and save. getCheckedRadioButtonId gives -1 when nothing is checked, so both flags
        // are then false, the same as picking the second format and the first distance choice.
        ExternalUtil.exportChart(activity, chartView,
                formatGroup.getCheckedRadioButtonId() == formatIds[0],
                distGroup.getCheckedRadioButtonId() == distIds[1],
                nameText.getText().toString(), kind == 0);
    }
}
