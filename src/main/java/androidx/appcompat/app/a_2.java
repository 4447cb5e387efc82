package androidx.appcompat.app;

import android.view.View;

import app.evverex.ui.GroupListSelect;
import app.ui.ViewAdapter;

/**
 * Click listener by id. 4: GroupListSelect's "All" button checks every item the list shows. 5: the
 * underlined link of ExternalUtil.setUnderlineLink runs its Runnable (wrapped in ViewAdapter 22).
 */
public final class a_2 implements View.OnClickListener {
    public final int d;
    public final Object e;

    public a_2(int id, Object target) {
        this.d = id;
        this.e = target;
    }

    @Override
    public final void onClick(View v) {
        switch (d) {
            case 4: {
                GroupListSelect gls = (GroupListSelect) e;
                for (int i = 0; i < gls.listAdapter.getCount(); i++) {
                    gls.selectedItems.add(gls.listAdapter.getItem(i));
                }
                gls.listAdapter.notifyDataSetChanged();
                return;
            }
            default:
                ((Runnable) ((ViewAdapter) e).target).run();
        }
    }
}
