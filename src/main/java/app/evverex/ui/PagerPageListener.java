/*
 * Page-change listener for a ViewPager that logs each newly selected page index and passes it to
 * KukanAct.selectGroup. Scroll progress and scroll state changes do nothing.
 */
package app.evverex.ui;

import com.selrovio.evverex_impl.KukanAct;

import androidx.viewpager.widget.ViewPager;

// Handles page events for KukanAct.
public final class PagerPageListener implements ViewPager.OnPageChangeListener {

    public final KukanAct activity;

    public PagerPageListener(KukanAct activity){
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int pos, float ratio, int offsetPixels){
    }

    @Override
    public void onPageSelected(int pos){
        KukanAct.debugLog("onPageSelected:" + pos);

        activity.selectGroup(pos);
    }

    @Override
    public void onPageScrollStateChanged(int pos){
    }
}
