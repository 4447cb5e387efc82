package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;

import com.selrovio.evverex_impl.KukanAct;

/**
 * Id 2: touches on KukanAct's group pager. In batch mode the pager takes them, so no swipe can
 * change the group while tracks of the current one are selected; otherwise they pass on.
 */
public final class y0 implements View.OnTouchListener {
    public final int d;
    public final Object e;

    public y0(int id, Object target) {
        this.d = id;
        this.e = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return ((KukanAct) e).batchMode;
    }
}
