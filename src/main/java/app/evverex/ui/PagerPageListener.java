package app.evverex.ui;

import com.selrovio.evverex_impl.KukanAct;

import pager.PageListener;

// Handles page events for KukanAct.
public final class PagerPageListener implements PageListener {

    /**
     * Only page selection is acted on; scale and scroll-state events are ignored.
     */
    public final KukanAct activity;

    public PagerPageListener(KukanAct activity){
        this.activity = activity;
    }

    @Override
    public void onScaleChanged(int pos, float ratio){
    }

    @Override
    public void onPageSelected(int pos){
        KukanAct.debugLog("onPageSelected:" + pos);

        // The pager position is used directly as the group index.
        activity.selectGroup(pos);
    }

    @Override
    public void onPageScrollStateChanged(int pos){
    }
}
