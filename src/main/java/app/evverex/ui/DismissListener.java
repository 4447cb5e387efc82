/*
 * Reacts to a dialog closing, with kind choosing what to do with the target. It recycles a
 * DragListView's last touch event, runs a PauseTimerClickListener's onDone callback, or redraws a
 * KukanAct's visible rows. For kinds 3 and above it finishes an SdCopyKitkatAct or a
 * WidgetSettingAct. The target is cast to whatever type its kind expects.
 */
package app.evverex.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;

import com.selrovio.evverex_impl.DragListView;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.SdCopyKitkatAct;
import com.selrovio.evverex_impl.WidgetSettingAct;

/** Dialog dismiss listener; kind selects what happens to the target */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;  // kind: 0=DragListView, 1=PauseTimerClickListener, 2=KukanAct, 3=SdCopyKitkatAct, other=WidgetSettingAct

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                if (KukanAct.debug) {
                    Log.d("**evverex DragListAdapter", "dismiss");
                }
                // recycle hands the MotionEvent back to the system pool, so it must not be read
                // after this point; a null event is skipped.
                MotionEvent event = ((DragListView) target).lastTouchEvent;
                if (event != null) {
                    event.recycle();
                    break;
                }
                break;
            } case 1: {
                PauseTimerClickListener listener = (PauseTimerClickListener) target;
                // onDone is optional; with none set, the dismissal has no effect.
                if (listener.onDone != null) {
                    listener.onDone.run();
                    break;
                }
                break;
            } case 2:
                KukanAct ka = (KukanAct) target;
                ka.refreshVisibleRows();
                break;

            // For kinds 3 and above, dismissing the dialog also ends the owning activity.
            case 3:
                ((SdCopyKitkatAct) target).finish();
                break;

            default:
                ((WidgetSettingAct) target).finish();
                break;
        }
    }
}
