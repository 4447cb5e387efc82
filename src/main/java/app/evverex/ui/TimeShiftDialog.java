/*
 * Holds the state of the time-shift dialog: a signed shift in seconds, a save name and the
 * selected group. showDialog builds the dialog view from that state, and readFields copies the
 * view's inputs back into it. The positive and neutral buttons each get this object and the same
 * view, so their listener can read the inputs when clicked.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.evverex.R;

import java.util.Map;

// 時刻補正の設定ダイアログ
public final class TimeShiftDialog {
	public TrackEditTask dialog;
	public final Activity activity;
	public final Activity activityRef;
	public final Handler handler;

	/**
	 * Signed number of seconds: positive shifts forward, negative shifts back.
	 */
	public int shiftTimeSec = 0;	//指定された時間補正
	public boolean isCanceled;
	public boolean isSaved;
	public String saveName;

	public int selectedGroup = 0;

	public final Map tracks;
	public boolean isShowing;
	public ProgressDialog progressDialog;
	public final int kind;
	public final int initialGroup;
	public final String tag;
	public final Runnable onSave;
	public final String saveTag;

	public TimeShiftDialog(Activity activity, Handler handler, int kind, int initialGroup, Map tracks, String saveName, androidx.fragment.app.c onSave, String saveTag, String tag) {
		this.activity = activity;
		this.activityRef = activity;
		this.handler = handler;
		this.kind = kind;
		this.initialGroup = initialGroup;
		this.tracks = tracks;
		this.saveName = saveName;
		this.onSave = onSave;
		this.saveTag = saveTag;
		this.tag = tag;
		this.selectedGroup = initialGroup;
	}

	/**
	 * Empty or non-numeric text gives 0. A leading minus parses, so "-5" returns -5.
	 */
	private static int parseField(EditText et) {
		try {
			return Integer.parseInt(et.getText().toString());
		} catch (NumberFormatException numberFormatException) {
			return 0;
		}
	}

	//ダイアログの入力値をメンバに反映する
	public static void readFields(TimeShiftDialog timeShiftDialog, View v) {

		EditText et_h = (EditText) v.findViewById(R.id.trackset_timeh);
		EditText et_m = (EditText) v.findViewById(R.id.trackset_timem);
		EditText et_s = (EditText) v.findViewById(R.id.trackset_times);
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.trackset_radtime); //補正時間 正/負
		final int[] defaultRadio = new int[]{R.id.trackset_radtime1, R.id.trackset_radtime2};  //0:+  1:-

		int hour = 0;
		int minute = 0;
		int second = 0;
		int newTimeSec = 0;
		// A field that fails to parse, empty text included, counts as 0 without affecting the
		// others.
		hour = parseField(et_h);
		minute = parseField(et_m);
		second = parseField(et_s);

		// For example, 1 h 2 min 3 s gives 3723 seconds.
		newTimeSec = hour * 60 * 60 + minute * 60 + second;
		// The sign is flipped whenever the plus button is not checked, including when no button is
		// checked at all. So 3723 with minus checked becomes -3723.
		if (rg.getCheckedRadioButtonId() != defaultRadio[0]) {
			newTimeSec = -newTimeSec;
		}
		timeShiftDialog.shiftTimeSec = newTimeSec;

		EditText et_name = (EditText) v.findViewById(R.id.tsx_savename);
		timeShiftDialog.saveName = et_name.getText().toString();

		Button btn_group = (Button) v.findViewById(R.id.btnspi_groupselect);
		// The group button's tag must hold an Integer for this unboxing to work.
		timeShiftDialog.selectedGroup = (Integer) btn_group.getTag();

		EditTools.debugLog("updateMemberWithDialog: shiftTimeSec=" + timeShiftDialog.shiftTimeSec + ",saveName=" + timeShiftDialog.saveName);
	}

	//時間補正ダイアログを表示する
	public final void showDialog() {

		// A new TrackEditTask bound to this dialog state replaces the old one each time the dialog
		// is shown.
		dialog = new TrackEditTask(0, this);
		Activity activity = this.activity;
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.timeshift_setting, null);

		TextView et_hour = v.findViewById(R.id.trackset_timeh);
		TextView et_min = v.findViewById(R.id.trackset_timem);
		TextView et_sec = v.findViewById(R.id.trackset_times);
		RadioGroup rg = v.findViewById(R.id.trackset_radtime);
		final int[] defaultRadio = new int[]{R.id.trackset_radtime1, R.id.trackset_radtime2};  //0:+  1:-
		// The stored shift is split so that readFields can rebuild the same value. -3723 checks
		// minus, and its absolute value 3723 gives 1 h, 3723 % 3600 / 60 = 2 min and 3723 % 60 = 3
		// s.
		rg.check(defaultRadio[shiftTimeSec >= 0 ? 0 : 1]);
		int abstime = Math.abs(shiftTimeSec);
		int hour = abstime / 60 / 60;
		int min = abstime % (60 * 60) / 60;
		int sec = abstime % 60;
		et_hour.setText(String.valueOf(hour));
		et_min.setText(String.valueOf(min));
		et_sec.setText(String.valueOf(sec));

		EditText et = v.findViewById(R.id.tsx_savename);
		et.setText(saveName);

		Button btn = v.findViewById(R.id.btnspi_groupselect);
		EditTools.setupGroupButton(activity, btn, selectedGroup);

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setTitle(R.string.et_timeshift_dt);
		b.setView(v);
		// The positive and neutral buttons share one listener class and differ only in mode, 1 or
		// 0. The negative button uses DialogClickListener2 instead.
		b.setPositiveButton(R.string.et_mabk_btn1, new TimeShiftClickListener(this, v, 1));
		b.setNeutralButton(R.string.et_errremove_btn2, new TimeShiftClickListener(this, v, 0));
		b.setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(13));

		b.show();
	}
}
