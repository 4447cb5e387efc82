/*
 * Stops track recording when the end button is long-pressed.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.Button;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

public final class EndLongClickListener implements View.OnLongClickListener {
    public final MainAct activity;

    public EndLongClickListener(MainAct a) {
        activity = a;
    }

    @Override
    public boolean onLongClick(View v) {
        // The button is disabled before stopTrack runs, so it cannot be pressed again while the
        // stop is under way. Returning true consumes the long press, so no ordinary click follows
        // it.
        MainAct a_m = activity;
        ((Button) a_m.findViewById(R.id.btnEnd)).setEnabled(false);
        MainAct.stopTrack(a_m.getApplicationContext(), a_m, false);
        return true;
    }
}
