/*
 * Holds the state of an options dialog: a remaining count, a seek bar position, a save name and a
 * selected group, all copied in by the constructor. showOptionDialog inflates the layout, fills
 * its widgets from these fields and shows an alert with two confirm buttons and a cancel button;
 * the confirm listeners receive this object and the inflated view. readDialogInput copies the
 * edited name and the chosen group from that view back into the fields.
 */
package app.evverex.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.evverex.R;

import java.util.Map;

public final class MabikiOptionDialog {

    public final Handler handler;
    public final int groupId;
    public final int initialGroup;
    public final int mabikiLimit;
    public final String memberName;
    public final String memberId;
    public final Map extraData;
    public final Runnable onDone;

    public boolean confirmed;
    public int progress; // seek bar position
    public boolean cancelled;
    public String saveName;
    public boolean dirty;
    public final Activity activity;
    public final Activity hostActivity; // same object as activity
    public int selectedGroup;
    public int remain;

    public ThinTrackTask optionsHelper;
    public android.app.ProgressDialog progressDialog;

    public MabikiOptionDialog(Activity activity,
                              Handler handler,

                              int groupId,
                              int initialGroup,
                              Map extraData,
                              String saveName,
                              androidx.fragment.app.c onDone,
                              int initialRemain,
                              String memberName,
                              String memberId) {
        this.activity = activity;
        this.hostActivity = activity;
        this.handler = handler;

        this.groupId = groupId;
        this.initialGroup = initialGroup;
        this.extraData = extraData;
        this.saveName = saveName;
        this.onDone = onDone;

        // remain may change later, while mabikiLimit keeps the starting value.
        this.remain = initialRemain;
        this.mabikiLimit = initialRemain;

        this.selectedGroup = initialGroup;

        this.memberName = memberName;
        this.memberId = memberId;
        // Starts at 100, and showOptionDialog applies it to the seek bar.
        this.progress = 100;
    }

    public final void showOptionDialog() {
        // A new ThinTrackTask is created on each show, replacing any earlier one held in
        // optionsHelper.
        optionsHelper = new ThinTrackTask(this);

        Activity activity = this.activity;
        android.view.LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.mabiki_option, null);

        TextView remainView = (TextView) view.findViewById(R.id.mabk_remain);
        remainView.setText(String.valueOf(remain));

        android.widget.SeekBar seekBar = (android.widget.SeekBar) view.findViewById(R.id.mabk_seek);
        seekBar.setProgress(progress);
        // The listener receives this object and the label that shows remain.
        seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, remainView));

        ((EditText) view.findViewById(R.id.mabk_savename)).setText(saveName);

        Button groupButton = (Button) view.findViewById(R.id.btnspi_groupselect);
        EditTools.setupGroupButton(activity, groupButton, selectedGroup);

        new android.app.AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.et_mabk_dt)
                .setView(view)
                .setPositiveButton(R.string.et_mabk_btn1, new ConfirmClickListener(this, view, 1))
                .setNeutralButton(R.string.et_mabk_btn2, new ConfirmClickListener(this, view, 0))
                .setNegativeButton(R.string.dialog_cancel, new ClickHandler(11))
                .show();
    }

    public static void readDialogInput(
            MabikiOptionDialog dialog,
            View view
    ) {
        dialog.saveName = ((EditText) view.findViewById(R.id.mabk_savename)).getText().toString();

        // the group button keeps the selected group in its tag
        dialog.selectedGroup = (Integer) view.findViewById(R.id.btnspi_groupselect).getTag();

        // Logs remain as it stands; the seek bar value is not read from the view here.
        EditTools.debugLog("updateMemberWithDialog: mabikiRemain=" + dialog.remain + ",saveName=" + dialog.saveName);
    }

}
