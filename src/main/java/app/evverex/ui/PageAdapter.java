/*
 * Supplies ViewPager pages for two screens chosen by mode: 0 gives month pages in CalendarAct, and
 * any other value gives one list page per group in KukanAct. It keeps the activity's per-page
 * caches in step with the pager: instantiateItem fills them and destroyItem clears the same keys.
 * Each page is tracked by its root LinearLayout, which isViewFromObject compares by identity.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;
import java.util.HashMap;

public final class PageAdapter extends PagerAdapter {
    public final Activity activity;
    public final int mode;

    public PageAdapter(Activity act, int md) {
        mode = md;
        activity = act;
    }

    public final int getCount() {
        switch (mode) {
            case 0:
                // The calendar always reports 1000 pages, whatever is loaded.
                return 1000;
            default:
                HashMap lm = ((KukanAct)activity).groupIdMap;
                // A null groupIdMap yields no pages rather than failing.
                return lm == null ? 0 : lm.size();
        }
    }

    public final boolean isViewFromObject( View a, Object object ) {
        switch (mode) {
            case 1:
                return a == (LinearLayout) object;
            default:
                return a == (LinearLayout) object;
        }
    }

    public final void destroyItem(View container, int position, Object object_) {
        switch (mode) {
            case 0:
                CalendarAct.debugLog("VpUnLoad:" + position);
                ((ViewPager) container).removeView((LinearLayout)object_);
                CalendarAct a1 = (CalendarAct) activity;
                ((ViewAnimator)a1.monthViews.get(position)).removeAllViews();
                // Both caches drop the position and monthViewCounts goes to 0; instantiateItem
                // sets it back to 1 when the page loads again.
                a1.monthViews.remove(position);
                ((LinearLayout)a1.pendingCells.get(position)).removeAllViews();
                a1.pendingCells.remove(position);
                a1.monthViewCounts.put(position, 0);
                return;
            default:
                KukanAct.debugLog("VpUnLoad:" + position);
                ((ViewPager) container).removeView((LinearLayout)object_);
                KukanAct a = (KukanAct) activity;
                // groupIdMap maps a page position to a group id; the adapter and list caches are
                // keyed by that id, not by position.
                final Integer selectedGroup_unLoad = (Integer) a.groupIdMap.get(position);
                if( selectedGroup_unLoad != null ){
                    if( KukanAct.debugEnabled ){
                        KukanAct.debugLog("ADPunload:" + selectedGroup_unLoad+":"+a.adapterMap.containsKey(selectedGroup_unLoad));
                    }
                    a.adapterMap.remove(selectedGroup_unLoad);
                    a.listViewMap.remove(selectedGroup_unLoad);
                }
        }
    }

    public final Object instantiateItem(View collection, int position) {
        switch (mode) {
            case 0:
                CalendarAct.debugLog("VpLoad:" + position);
                CalendarAct a1 = (CalendarAct) activity;
                // The ViewAnimator and its root layout are built once per position and then
                // reused. The month contents below are rebuilt on every load.
                if (a1.monthViews.get(position) == null) {
                    LinearLayout vanim = (LinearLayout) a1.inflater.inflate(R.layout.cal_vanim, null, false);
                    ViewAnimator viewAnim = vanim.findViewById(R.id.flipper_cal);
                    viewAnim.setOnKeyListener(new androidx.preference.b0_2(1, this));
                    // Focusable in touch mode so the requestFocus below can route key events to
                    // this page's ViewAnimator.
                    viewAnim.setFocusable(true);
                    viewAnim.setFocusableInTouchMode(true);
                    a1.monthViews.put(position, viewAnim);
                    ((ViewPager)collection).addView(vanim, 0);
                    a1.pendingCells.put(position, vanim);
                }
                final LinearLayout ms = a1.createMonthView(a1.inflater, a1.selectedGroup, position);
                ViewAnimator vie = (ViewAnimator) a1.monthViews.get(position);
                vie.requestFocus();
                vie.removeAllViews();
                vie.addView(ms);
                a1.monthViewCounts.put(position, 1);
                // Returns the cached root layout, the same object that destroyItem later removes
                // from the pager.
                return a1.pendingCells.get(position);
            default:
                KukanAct.debugLog("VpLoad:" + position);
                KukanAct a = (KukanAct) activity;
                LayoutInflater inflater = (LayoutInflater) a.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout vpage = (LinearLayout) inflater.inflate(R.layout.vpage, null, false);
                ListView sw = vpage.findViewById(R.id.list1);
                // A position missing from groupIdMap falls back to the group at position 0. For
                // example, position 5 with no entry loads the group mapped at 0.
                final int gid = (a.groupIdMap.get(position)==null) ? 0 : position;
                final Integer selectedGroup_ins = (Integer) a.groupIdMap.get(gid);
                a.loadGroupList(selectedGroup_ins
                        , new ArrayList<>()
                        , sw);
                // Registered under the group id so that destroyItem can remove it by the same key.
                a.listViewMap.put(selectedGroup_ins, sw);
                ((ViewPager)collection).addView(vpage, 0);
                return vpage;
        }
    }
}
