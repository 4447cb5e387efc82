package app.evverex.ui;

import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChartAct;

/**
 * Kind 0: the altitude link above the altitude chart (tracks in Japan). Kind 1: fades the zoom
 * controls out once they were not touched for 1.3 s (keepZoomVisible clears the fade).
 */
public final class ChartTask implements Runnable {
    public final ChartAct activity;
    public final int kind;

    public ChartTask(ChartAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChartAct act = activity;
        if (kind == 0) {
            Toast.makeText(act, ChartAct.chartData.altitudeSource == 1 ? R.string.et_altchange_s1 : R.string.et_altchange_s2,
                    Toast.LENGTH_LONG).show();
        } else if (System.currentTimeMillis() - act.lastZoomTouch >= 1300) {
            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(500);
            fade.setFillAfter(true);
            act.zoomControls.startAnimation(fade);
        }
    }
}
