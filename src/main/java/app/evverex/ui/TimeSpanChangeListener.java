/*
 * Turns a TimePicker change into an offset in seconds from the trim dialog's start or end time.
 * Kind 0 moves startCal and stores in startSec how far after startTime the picked time lies. Other
 * kinds move endCal and store in endSec how far before endTime it lies. The result is clamped at
 * zero and written to the matching span field, with zero shown as empty.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.selrovio.evverex.R;

import java.util.Calendar;

public final class TimeSpanChangeListener implements TimePicker.OnTimeChangedListener {
    public final int kind;  // 0=start, other=end
    public final TrimDialog state;
    public final View view;

    public TimeSpanChangeListener(TrimDialog n, View view, int kind) {
        this.kind = kind;
        state = n;
        this.view = view;
    }

    @Override
    public final void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
        String ss;
        switch (kind) {
            case 0: {
                TrimDialog n = (TrimDialog) state;
                n.startCal.set(Calendar.HOUR_OF_DAY, arg1);
                n.startCal.set(Calendar.MINUTE, arg2);

                // The picked clock time minus startTime, both in epoch seconds.
                int s = (int) (n.startCal.getTimeInMillis() / 1000) - n.startTime;
                // For example, start 22:00, end 06:00 next day, pick 01:00 on the start's day: s =
                // -75600. 01:00 next day is before 06:00, so s becomes 10800.
                if (s < 0) { // startCalを朝4:00とした場合、TPを深夜4:00にしてしまった時こっちに入る
                    int sNextDaySec = (int) (n.startCal.getTimeInMillis() / 1000) + 60 * 60 * 24;
                    EditTools.debugLog("sNextDaySec  =" + sNextDaySec);
                    EditTools.debugLog("pointEtimeSec=" + n.endTime);
                    if (sNextDaySec < n.endTime) { // 24時間を足しても終点より前なら
                        s += 60 * 60 * 24;
                    }
                }
                EditTools.debugLog("s=" + s);

                // If the offset is still negative, it becomes 0, which the field shows as blank.
                n.startSec = s < 0 ? 0 : s;
                EditText tvSpan = (EditText) view.findViewById(R.id.tro_span1);
                if (n.startSec == 0) {
                    ss = "";
                } else {
                    ss = String.valueOf(n.startSec);
                }
                tvSpan.setText(ss);
                break;
            } default: {
                TrimDialog n = (TrimDialog) state;
                n.endCal.set(Calendar.HOUR_OF_DAY, arg1);
                n.endCal.set(Calendar.MINUTE, arg2);

                // Seconds from the picked time to endTime; this is negative when the pick lies
                // after the end on endCal's day.
                int s = n.endTime - (int) (n.endCal.getTimeInMillis() / 1000);

                if (s < 0) { // 始点側と同様の理由
                    int sPrevDaySec = (int) (n.endCal.getTimeInMillis() / 1000) - 60 * 60 * 24;
                    EditTools.debugLog("sPrevDaySec  =" + sPrevDaySec);
                    EditTools.debugLog("pointStimeSec=" + n.startTime);
                    // For example, start 22:00, end 06:00 with endCal on the end's day, pick
                    // 23:00: s = -61200. 23:00 the day before is after the start, so s becomes
                    // 25200.
                    if (sPrevDaySec > n.startTime) { // 24時間を引いても始点より後なら
                        s += 60 * 60 * 24;
                    }
                }
                EditTools.debugLog("s=" + s);

                n.endSec = s < 0 ? 0 : s;
                EditText tvSpan2 = (EditText) view.findViewById(R.id.tro_span2);
                if (n.endSec == 0) {
                    ss = "";
                } else {
                    ss = String.valueOf(n.endSec);
                }
                tvSpan2.setText(ss);
                break;
            }

        }
    }
}
