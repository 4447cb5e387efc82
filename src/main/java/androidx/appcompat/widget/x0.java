package androidx.appcompat.widget;

import android.widget.AbsListView;

import com.selrovio.evverex_impl.KukanAct;

/**
 * Id 1: KukanAct's track list stopped scrolling; the rows now on screen are rebound (pin,
 * speed, thumbnails) without waiting for the one-second refresh.
 */
public final class x0 implements AbsListView.OnScrollListener {
    public final int d;
    public final Object e;

    public x0(int id, Object target) {
        this.d = id;
        this.e = target;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            ((KukanAct) e).refreshVisibleRows();
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
