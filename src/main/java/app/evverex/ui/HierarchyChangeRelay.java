package app.evverex.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.selrovio.evverex_impl.DRadioGroup;

/**
 * DRadioGroup's hierarchy listener: a RadioButton added directly to the group gets the group's
 * checked listener (and an id if it has none); the listener set by others is called as well.
 */
public final class HierarchyChangeRelay implements ViewGroup.OnHierarchyChangeListener {
    public final DRadioGroup group;
    public ViewGroup.OnHierarchyChangeListener listener;

    public HierarchyChangeRelay(DRadioGroup group) {
        this.group = group;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (parent == group && child instanceof RadioButton) {
            if (child.getId() == View.NO_ID) child.setId(child.hashCode());
            ((RadioButton) child).setOnCheckedChangeListener(group.checkedListener);
        }
        if (listener != null) listener.onChildViewAdded(parent, child);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (parent == group && child instanceof RadioButton) {
            ((RadioButton) child).setOnCheckedChangeListener(null);
        }
        if (listener != null) listener.onChildViewRemoved(parent, child);
    }
}
