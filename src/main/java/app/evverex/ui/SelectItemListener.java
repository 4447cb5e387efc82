/*
 * Dialog button handler that makes the stored group index current on KukanAct, looks up its group
 * id and moves the view pager to that page; which button was pressed is ignored.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.selrovio.evverex_impl.KukanAct;

public final class SelectItemListener implements DialogInterface.OnClickListener {
    public final SavedDialogTask owner;
    public final int index;

    public SelectItemListener(SavedDialogTask n, int i) {
        owner = n;
        this.index = i;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        KukanAct act = owner.act;
        int i = index;
        act.currentIndex = i;
        act.currentGroupId = (Integer) act.groupIdMap.get(i);
        act.viewPager.setCurrentItem(act.currentIndex);
    }
}
