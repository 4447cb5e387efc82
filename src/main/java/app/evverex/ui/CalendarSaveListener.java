/*
 * Dialog button handler that reads which radio button is checked and the typed file name, then
 * asks CalendarAct to save a chart image. The mode given at construction only changes the final
 * boolean passed to saveChartImage.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.evverex_impl.CalendarAct;

public final class CalendarSaveListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CalendarAct activity;
    public final int[] ids;
    public final RadioGroup group;
    public final EditText text;

    public CalendarSaveListener(CalendarAct activity, int[] ids,RadioGroup group,EditText editText,int btype) {
        mode = btype;
        this.activity = activity;
        this.ids = ids;
        this.group = group;
        this.text = editText;
    }

    // Saves the chart image under the entered file name, using the selected option.
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Mode 0 passes true as the last argument and every other mode passes false; the two
        // branches are otherwise the same.
        switch (mode) {
            case 0:
                int idCo = group.getCheckedRadioButtonId();
                // The checked button's id becomes its position in ids through
                // ExternalUtil.indexOfInt, and that position is what saveChartImage receives.
                int iCo = ExternalUtil.indexOfInt(this.ids,idCo);

                String fname = this.text.getText().toString();
                // An empty file name skips the save without any message, and the dialog closes as
                // usual.
                if( !TextUtils.isEmpty(fname) ){
                    CalendarAct.saveChartImage(this.activity,iCo,fname,true);
                }
                return;
            default:
                idCo = group.getCheckedRadioButtonId();
                iCo = ExternalUtil.indexOfInt(this.ids,idCo);

                fname = this.text.getText().toString();
                if( !TextUtils.isEmpty(fname) ){
                    CalendarAct.saveChartImage(this.activity,iCo,fname,false);
                }
                return;
        }
    }
}
