/*
 * Routes clicks on CalendarAct controls by mode: 0 and 3 open the export dialog, 1 and 4 show a
 * long toast, 2 and 5 open the month picker, and any other value opens the settings screen.
 */
package app.evverex.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.CalendarSettingAct;

public final class CalendarClickListener implements View.OnClickListener {
    public CalendarClickListener(CalendarAct c, int i) {act = c;mode = i;}
    public final CalendarAct act;
    public final int mode;

    public final void onClick(View v) {
        switch (mode) {
        case 0: CalendarAct.showExportDialog(act); return;
        case 1: { boolean debugEnabled = CalendarAct.debugEnabled; Toast.makeText(act, R.string.ca_t_grequiregold, Toast.LENGTH_LONG).show(); return; }
        case 2: CalendarAct.showMonthPicker(act); return;
        case 3: CalendarAct.showExportDialog(act); return;
        case 4: { boolean debugEnabled = CalendarAct.debugEnabled; Toast.makeText(act, R.string.ca_t_grequiregold, Toast.LENGTH_LONG).show(); return; }
        case 5: CalendarAct.showMonthPicker(act); return;
        // The settings screen is started for a result with request code 1, which CalendarAct
        // receives when it closes.
        default:act.startActivityForResult(new Intent(act, CalendarSettingAct.class), 1);  return;
        }
    }
}
