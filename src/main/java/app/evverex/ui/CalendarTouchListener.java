/*
 * Opens CalendarAct's day details for the date string stored as the touched TextView's tag; mode
 * only chooses which label the debug log uses.
 */
package app.evverex.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrovio.evverex_impl.CalendarAct;

/**
 * CalendarAct の日付/距離 TextView 用 onTouch ハンドラ。
 * ACTION_DOWN で `tag` を取り出して showDayDetails に渡すだけ。
 */
public final class CalendarTouchListener implements View.OnTouchListener {
    public final CalendarAct activity;
    public final int mode;

    public CalendarTouchListener(CalendarAct act, int mode) {
        this.mode = mode;
        this.activity = act;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (mode) {
            case 0: {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    TextView tv = (TextView) v;
                    // The tag must be a String, since it is cast directly and passed on as the
                    // date.
                    String dt = (String) tv.getTag();

                    CalendarAct.debugLog("dayText.onTouch:" + dt);

                    CalendarAct.showDayDetails(activity, dt);
                }
                return false;
            } default: {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    TextView tv = (TextView) v;
                    String dt = (String) tv.getTag();

                    CalendarAct.debugLog("distTv.onTouch:" + dt);

                    CalendarAct.showDayDetails(activity, dt);
                }
                return false;
            }
        }
    }
}
