/*
 * Turns the calendar pager of the CalendarAct that the target PageAdapter holds by one page per
 * press; the id field is not read here.
 */
package androidx.preference;

import android.view.KeyEvent;
import android.view.View;

import com.selrovio.evverex_impl.CalendarAct;

import app.evverex.ui.PageAdapter;

/**
 * 1: key listener on a calendar month page; D-pad left and right turn to the previous and next
 * month.
 */
public final class b0_2 implements View.OnKeyListener {
    public final int id;
    public final Object target;

    public b0_2(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down counts, so one press with its matching key-up turns one page; the up event
        // returns false and goes to the view's own handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        CalendarAct act = (CalendarAct) ((PageAdapter) this.target).activity;
        // The current page is read on each press, so the move is relative to the page now shown,
        // e.g. page 12 goes to 11 or 13.
        int page = act.calendarPager.getCurrentItem();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            act.calendarPager.setCurrentItem(page - 1);
            // Returning true consumes the key, so the view's default handling of that key is
            // skipped.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            act.calendarPager.setCurrentItem(page + 1);
            return true;
        }
        // Other keys fall through to the view unchanged.
        return false;
    }
}
