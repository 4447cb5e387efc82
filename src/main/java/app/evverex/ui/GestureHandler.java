/*
 * Turns long presses and vertical flings into calendar and chart navigation. mode selects the
 * owning screen, and activity is cast to CalendarAct or ChartAct to match, so the two must agree.
 * In the calendar a vertical fling moves one month. In the chart a fling switches the chart view
 * and a long press places or grabs a second guide line, both working on the shared static
 * ChartAct.chartData.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.ChartView;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final Activity activity;
    public final int mode; // 0 = calendar, 1 = chart

    public GestureHandler(Activity a, int m) {
        mode = m;
        activity = a;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        switch (mode) {
            case 1:
                // Only chart mode handles long presses; every other mode falls back to the empty
                // default.
                spanClickIs2(e, (ChartAct)activity);
                return;
            default:
                super.onLongPress(e);
                return;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mode) {
            case 0:
                CalendarAct.debugLog("onFling");
                CalendarAct ca = (CalendarAct) activity;
                int flushLimit = RecordStorage.getFlushLimit(ca);
                CalendarAct.debugLog("Fling. dist=" + (e1.getX() - e2.getX()) + ",ydist=" + (e1.getY() - e2.getY()) + ",v=" + velocityY);
                try {
                    // A fling that drifts more than 250 px sideways is not treated as vertical.
                    // Example with flushLimit 200: y going from 800 to 500 at velocity -900 gives
                    // 300 > 200, an upward fling, so the month moves forward by 1. The opposite
                    // direction moves it back.
                    if (Math.abs(e1.getX() - e2.getX()) > 250) {
                        return false;
                    }
                    if (e1.getY() - e2.getY() > flushLimit && Math.abs(velocityY) > 100) {
                        CalendarAct.shiftMonth(ca, 1);
                        return true;
                    } else if (e2.getY() - e1.getY() > flushLimit && Math.abs(velocityY) > 100) {
                        CalendarAct.shiftMonth(ca, -1);
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            // Every mode other than 0 takes the chart path, and that path always returns false.
            default:
                ChartAct.logDebug("onFling");
                // Flings arriving within 700 ms of the last recorded one are ignored, which keeps
                // flings closer together than that from switching the view again.
                if (System.currentTimeMillis() < ((ChartAct)activity).lastTouchTime + 700) {
                    ChartAct.logDebug("Cancel process No.109");
                    return false;
                } else {
                    ChartAct ca1 = (ChartAct) activity;
                    int flushLimit1 = RecordStorage.getFlushLimit(ca1);
                    ChartAct.logDebug("Fling. dist=" + (e1.getX() - e2.getX()) + ",ydist=" + (e1.getY() - e2.getY()) + ",v=" + velocityY);
                    try {
                        if (Math.abs(e1.getX() - e2.getX()) > 250) {
                            return false;
                        }
                        if (e1.getY() - e2.getY() > flushLimit1 && Math.abs(velocityY) > 100) {
                            ca1.showChartView(1, false);
                        } else if (e2.getY() - e1.getY() > flushLimit1 && Math.abs(velocityY) > 100) {
                            ca1.showChartView(-1, false);
                        }
                        // The time is recorded even when the vertical distance was too short to
                        // switch. Any fling that passes the sideways check therefore restarts the
                        // 700 ms wait.
                        ca1.lastTouchTime = System.currentTimeMillis();
                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
        }
    }

    /**
     * Places the second guide in slot 1 if it is not set yet; otherwise tries to grab an existing
     * guide at the pressed x.
     */
    private static void spanClickIs2(MotionEvent e, ChartAct ca) {
        int x = (int) e.getX();
        ChartView cv = ca.chartView;
        LogStatus cd1 = ChartAct.chartData.slots[1];
        if (cd1.pointIndex == null) {
            final int X_OFFSET_FOR_GUIDE = 150;
            Integer idx = ChartAct.chartData.slots[0].pointIndex;
            if (idx != null) {
                // place the second guide relative to the first one
                x = (int) (idx - cv.scrollX);
            }

            ChartUtil cd = ChartAct.chartData;

            // The new guide sits ChartAct.density * 150 away from x: leftward when x is past half
            // of markerIndex, rightward otherwise. Adding scrollX turns the screen x into a
            // content position. Example: density 2, x 600, markerIndex 1000 and scrollX 100 give
            // -300 + 700 = 400.
            cd1.pointIndex = (int) (ChartAct.density * X_OFFSET_FOR_GUIDE * (x > cd.markerIndex / 2 ? -1 : 1) + (x + cv.scrollX));
            cd1.totalCount = cd.lineColor;
            cd1.enabled = true;
            cv.invalidate();

            Toast.makeText(cv.getContext(), R.string.cu_spanguide, Toast.LENGTH_SHORT).show();

            BackupUtils.startBackgroundThread(ca.getApplicationContext());

            ((ImageButton) ca.findViewById(R.id.cv_button1)).setImageResource(R.drawable.func_btn_chiz2);

        } else {
            // With slot 1 already set, a long press acts only when a range is selected and
            // ChartView.hitTestGuide accepts x.
            if (ChartAct.chartData.isRangeSelected() && cv.hitTestGuide(x)) {
                BackupUtils.startBackgroundThread(ca.getApplicationContext());
                cv.invalidate();
            }
        }
    }
}
