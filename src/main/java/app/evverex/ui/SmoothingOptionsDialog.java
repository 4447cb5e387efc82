/*
 * Holds the settings for track smoothing and shows the dialog that edits them. The first
 * constructor builds an interactive instance. The second marks it closed, so showDialog throws
 * IllegalStateException. showDialog fills the smooth_option layout from the fields, and
 * readDialogInput copies the layout's state back into them. The ThinTrackTask created in
 * showDialog is given this object, which SmootherCallback later reads for the context, progress
 * dialog and tracker.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.evverex.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SmoothingOptionsDialog {
    public final Context context;
    public final Handler handler;
    public final Map options;
    public final int speedLimitStep;
    /**
     * fallbackValue also seeds groupId in the first constructor; the second constructor sets both
     * to 0.
     */
    public final int fallbackValue;
    public TaskContext tracker;
    public Runnable onDone;
    public Activity activity;
    public String saveName;
    public int speedLimit;
    public int smoothFactor;
    /**
     * By default the third factor (worth 50 in readDialogInput) and the first method are selected.
     */
    public int factorId = R.id.smo_fact_3;
    public int methodId = R.id.smo_method_1;
    public int groupId;
    public String startName;
    public String endName;
    public ProgressDialog progressDialog;
    public ThinTrackTask listener;
    /**
     * The second constructor sets this; while it is true, showDialog throws instead of building
     * the dialog.
     */
    public boolean closed;
    /** Set by the dialog buttons (DialogClickListener): smoothing runs; methodEnabled = preview only, no save. */
    public boolean smoothingEnabled, methodEnabled;
    /** Set by ThinTrackTask: the result was saved as a track. */
    public boolean savingEnabled;

    public SmoothingOptionsDialog(Activity activity, Handler handler, int speedLimitStep, int fallbackValue, Map options, String saveName, androidx.fragment.app.c onDone) {
        this.activity = activity;
        // The activity also serves as the context.
        this.context = activity;
        this.handler = handler;
        this.speedLimitStep = speedLimitStep;
        this.fallbackValue = fallbackValue;
        this.options = options;
        this.saveName = saveName;
        this.onDone = onDone;
        this.groupId = fallbackValue;
    }

    public SmoothingOptionsDialog(Context context, Handler handler, int speedLimitStep, LinkedHashMap options, TaskContext tracker) {
        this.context = context;
        this.handler = handler;
        this.speedLimitStep = speedLimitStep;
        this.fallbackValue = 0;
        this.options = options;
        this.tracker = tracker;
        this.groupId = 0;
        this.closed = true;
    }

    /**
     * Static, and takes the target explicitly. It overwrites methodId, one of speedLimit or
     * smoothFactor, saveName and groupId.
     */
    public static void readDialogInput(SmoothingOptionsDialog dialog, View view) {
        dialog.methodId = ((RadioGroup) view.findViewById(R.id.smo_method_grp)).getCheckedRadioButtonId();
        // With method 1, speedLimit is reset to 0 and the factor radio sets smoothFactor: factor 1
        // gives 200, 2 gives 100, 3 gives 50, and anything else 10.
        if (dialog.methodId == R.id.smo_method_1) {
            dialog.speedLimit = 0;
            int factorId = ((RadioGroup) view.findViewById(R.id.smo_fact_grp)).getCheckedRadioButtonId();
            dialog.factorId = factorId;
            if (factorId == R.id.smo_fact_1) {
                dialog.smoothFactor = 200;
            } else if (factorId == R.id.smo_fact_2) {
                dialog.smoothFactor = 100;
            } else if (factorId == R.id.smo_fact_3) {
                dialog.smoothFactor = 50;
            } else {
                // This branch also covers no checked button, where getCheckedRadioButtonId returns
                // -1.
                dialog.smoothFactor = 10;
            }
        } else {
            String speedText = ((EditText) view.findViewById(R.id.smo_speedLimit)).getText().toString();
            // Empty or non-numeric text leaves speedLimit at 0, so "" or "12a" gives 0 while "30"
            // gives 30. smoothFactor keeps its earlier value on this path.
            dialog.speedLimit = 0;

            try {
                dialog.speedLimit = Integer.parseInt(speedText);
            } catch (NumberFormatException ignore) {
            }
        }

        String saveName = ((EditText) view.findViewById(R.id.smo_savename)).getText().toString();
        dialog.saveName = saveName;
        // The cast requires the group button's tag to hold an Integer.
        dialog.groupId = (Integer) view.findViewById(R.id.btnspi_groupselect).getTag();
        EditTools.debugLog("updateMemberWithDialog: speedLimit=" + dialog.speedLimit + ",smoothFact=" + dialog.smoothFactor + ",saveName=" + dialog.saveName);
    }

    public final void showDialog(String startName, String endName) {
        if (this.closed) {
            throw new IllegalStateException();
        } else {
            this.startName = startName;
            this.endName = endName;
            // Each opening of the dialog replaces listener with a new ThinTrackTask.
            this.listener = new ThinTrackTask(this);
            Activity activity = this.activity;
            LayoutInflater inflater = this.activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.smooth_option, null);
            ((RadioGroup) dialogView.findViewById(R.id.smo_fact_grp)).check(this.factorId);
            RadioGroup methodGroup = (RadioGroup) dialogView.findViewById(R.id.smo_method_grp);
            methodGroup.check(this.methodId);
            // Only the panel for the current method is shown: 0 is VISIBLE and 8 is GONE. A
            // ToolSwitchListener of kind 1 is attached for later changes.
            boolean firstMethod = this.methodId == R.id.smo_method_1;
            dialogView.findViewById(R.id.ll_smo_method1).setVisibility(firstMethod ? 0 : 8);
            dialogView.findViewById(R.id.ll_smo_method2).setVisibility(firstMethod ? 8 : 0);
            methodGroup.setOnCheckedChangeListener(new ToolSwitchListener(dialogView, 1));
            int limit = this.speedLimit;
            // A non-positive limit shows an empty field, so 0 shows "" and 40 shows "40".
            String text = limit > 0 ? String.valueOf(limit) : "";
            ((EditText) dialogView.findViewById(R.id.smo_speedLimit)).setText(text);
            ((EditText) dialogView.findViewById(R.id.smo_savename)).setText(this.saveName);
            Button groupButton = (Button) dialogView.findViewById(R.id.btnspi_groupselect);
            // The dialog built next wires the positive button to DialogClickListener kind 1 and
            // the neutral button to kind 0, both holding this object and the view. The negative
            // button uses ClickHandler 12.
            EditTools.setupGroupButton(activity, groupButton, this.groupId);
            (new AlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.et_errremove_dt).setView(dialogView).setPositiveButton(R.string.et_errremove_btn1, new DialogClickListener(this, dialogView, 1)).setNeutralButton(R.string.et_errremove_btn2, new DialogClickListener(this, dialogView, 0)).setNegativeButton(R.string.dialog_cancel, new ClickHandler(12)).show();
        }
    }
}
