/*
 * Holds the state of a trim dialog for one stored track and builds it. show2 fills a tabbed view
 * with a save name, a group button, two offset fields and two time pickers, deriving the track's
 * first and last times from its records when they are not yet known. readInputs copies the edited
 * fields back into this object. The pickers report changes through TimeSpanChangeListener and the
 * buttons through ConfirmDialogListener and ClickHandler.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.SettingAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class TrimDialog {
    public final Map map;
    public final String title;
    public final String note;
    public final Runnable onSaved;
    public final int firstCoord;
    public final int secondCoord;
    public String saveName;
    /**
     * Seconds cut from the start: the start picker shows startTime plus this many seconds, and 0
     * shows as an empty field.
     */
    public int startSec;
    /**
     * Seconds cut from the end: the end picker shows endTime minus this value.
     */
    public int endSec;
    public int groupId;
    public final Activity activity;
    public final Handler handler;
    public ProgressDialog progressDialog;
    public boolean busy, changed;

    public Calendar startCal, endCal;
    /**
     * Track bounds in epoch seconds, filled from the first and last record times while either is
     * 0.
     */
    public int startTime, endTime;

    public TrackEditTask trimWatcher;
    public TabHost tabHost;
    public boolean initialized;

    public TrimDialog(Activity activity, Handler handler, int firstCoord, int secondCoord, Map map, String saveName,
                      androidx.fragment.app.c onSaved, String title, String note) {
        this.activity = activity;
        this.handler = handler;
        this.firstCoord = firstCoord;
        this.secondCoord = secondCoord;
        this.map = map;
        this.saveName = saveName;
        this.onSaved = onSaved;
        this.title = title;
        this.note = note;
        // The group starts as secondCoord, the second id also passed to readRecords.
        this.groupId = secondCoord;
    }

    /**
     * Anything in the offset fields that fails to parse, an empty field included, becomes 0; "３０"
     * is first turned into "30" and read as 30.
     */
    public static void readInputs(TrimDialog n, View dialogView) {
        n.saveName =
                ((EditText) dialogView.findViewById(R.id.tro_savename)).getText().toString();

        String s0 = EditTools.toAsciiDigits(((EditText) dialogView.findViewById(R.id.tro_span1)).getText().toString());
        try {
            n.startSec = Integer.parseInt(s0);
        } catch (NumberFormatException e) {
            n.startSec = 0;
        }

        s0 = EditTools.toAsciiDigits(((EditText) dialogView.findViewById(R.id.tro_span2)).getText().toString());
        try {
            n.endSec = Integer.parseInt(s0);
        } catch (NumberFormatException e) {
            n.endSec = 0;
        }

        // groupId comes back from the button's tag, which setupGroupButton set to an Integer; a
        // null tag would throw on unboxing.
        n.groupId = (Integer) dialogView.findViewById(R.id.btnspi_groupselect).getTag();

        EditTools.debugLog("updateMemberWithDialog: startSec=" + n.startSec +
                ",endSec=" + n.endSec +
                ",saveName=" + n.saveName);
    }

    public void show2() {
        trimWatcher = new TrackEditTask(1, this);

        Activity act = activity;
        LayoutInflater factory = act.getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.trim_option, null);

        tabHost = (TabHost) dialogView.findViewById(R.id.tabhost);
        // setup() must run before addTab because the TabHost was found through findViewById.
        tabHost.setup();

        int[] ia = SettingAct.indices;

        final TabHost.TabSpec tab1 = tabHost.newTabSpec("tab1").setContent(R.id.tro_tab1);
        final TabHost.TabSpec tab2 = tabHost.newTabSpec("tab2").setContent(R.id.tro_tab2);
        final TabHost.TabSpec tab3 = tabHost.newTabSpec("tab3").setContent(R.id.tro_tab3);

        tabHost.addTab(tab1.setIndicator(new MeasureModeView(act, act.getString(R.string.tro_tab1))));
        tabHost.addTab(tab2.setIndicator(new MeasureModeView(act, act.getString(R.string.tro_tab2))));
        tabHost.addTab(tab3.setIndicator(new MeasureModeView(act, act.getString(R.string.tro_tab3))));

        ((EditText) dialogView.findViewById(R.id.tro_savename)).setText(saveName);
        // Sets the button's tag to groupId, the value readInputs reads back; the offset fields
        // below show blank for 0, which readInputs turns back into 0.
        EditTools.setupGroupButton(act, (Button) dialogView.findViewById(R.id.btnspi_groupselect), groupId);

        ((EditText) dialogView.findViewById(R.id.tro_span1)).setText(
                startSec == 0 ? "" : String.valueOf(startSec));
        ((EditText) dialogView.findViewById(R.id.tro_span2)).setText(
                endSec == 0 ? "" : String.valueOf(endSec));

        // Both bounds are reloaded when either is 0; record times are in ms and integer division
        // drops the rest, so 90500 ms gives 90 s.
        if (startTime == 0 || endTime == 0) {
            ArrayList<TrackPoint> list = RecordStorage.readRecords(act, firstCoord, secondCoord);
            // With no records the method returns before any dialog is shown, though the tabs and
            // fields are already set up.
            if (list.isEmpty()) {
                return;
            }
            startTime = (int) (list.get(0).time / 1000);
            int lastindex = list.size() - 1;
            endTime = (int) (list.get(lastindex).time / 1000);
        }

        TimePicker tp1 = ((TimePicker) dialogView.findViewById(R.id.troPick1));
        tp1.setIs24HourView(true);
        // The Calendar is built only while null, so one already set is reused instead of
        // recomputed from startSec.
        if (startCal == null) {
            startCal = Calendar.getInstance();
            // The offset is added as startSec * 1000 ms, e.g. startTime=1000 and startSec=30 give
            // 1030000 ms.
            startCal.setTime(new Date(startTime * 1000L + startSec * 1000));
        }
        EditTools.debugLog("scal=" + startCal);
        tp1.setCurrentHour(startCal.get(Calendar.HOUR_OF_DAY));
        tp1.setCurrentMinute(startCal.get(Calendar.MINUTE));
        // Mode 0 marks the start picker, and the end picker below uses mode 1.
        tp1.setOnTimeChangedListener(new TimeSpanChangeListener(this, dialogView, 0));

        TimePicker tp2 = ((TimePicker) dialogView.findViewById(R.id.troPick2));
        tp2.setIs24HourView(true);
        if (endCal == null) {
            endCal = Calendar.getInstance();
            // endTime=5000 s with endSec=60 puts the end picker at 4940000 ms, one minute earlier.
            endCal.setTime(new Date(endTime * 1000L - endSec * 1000));
        }
        EditTools.debugLog("ecal=" + endCal);
        tp2.setCurrentHour(endCal.get(Calendar.HOUR_OF_DAY));
        tp2.setCurrentMinute(endCal.get(Calendar.MINUTE));
        tp2.setOnTimeChangedListener(new TimeSpanChangeListener(this, dialogView, 1));

        // The positive and neutral buttons share one listener class, told apart by modes 1 and 0,
        // and both get the dialog view to read from.
        AlertDialog.Builder alert = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.et_trim_dt)
                .setView(dialogView)
                .setPositiveButton(R.string.et_trim_btn1, new ConfirmDialogListener(this, dialogView, 1))
                .setNeutralButton(R.string.et_trim_btn2, new ConfirmDialogListener(this, dialogView, 0))
                .setNegativeButton(R.string.dialog_cancel, new ClickHandler(14));
        alert.show();

    }

}
