package app.evverex.ui;

import android.view.View;
import android.widget.Button;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

import app.availability.TaggedHelper;

/**
 * The main screen's pause button. With no pause running it opens the pause-timer menu, whose choice
 * relabels this button "restart"; during a pause it resumes at once through ACT_RESUME and reads
 * "pause" again.
 */
public final class PauseButtonListener implements View.OnClickListener {
    public final MainAct act;

    public PauseButtonListener(MainAct act) {
        this.act = act;
    }

    @Override
    public final void onClick(View view) {
        if (GpsCache.getPauseEndTime(act) <= 0) {
            GpsCache.showPauseTimerMenu(act, new TaggedHelper(12, view), null);
        } else {
            GpsCache.sendResumeBroadcast(act);
            ((Button) view).setText(R.string.ma_pause);
        }
    }
}
