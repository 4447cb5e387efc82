/*
 * Binds each row's check state from GroupListSelect or from selPos, and routes every row tap
 * through this one listener, using the row position stored in the view's tag.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of GroupListSelect's list. Without a listener the rows are check boxes over
 * select.selectedItems; with one, the row at selPos is marked and a tap reports the row position
 * to the listener.
 */
public final class GroupListAdapter extends ArrayAdapter implements View.OnClickListener {
    public final GroupListSelect select;
    /**
     * -1 when built with the multi-choice constructor, so no row is marked by position.
     */
    public final int selPos;
    public final StatusCallback listener;

    public GroupListAdapter(GroupListSelect select, Activity act, List items) {
        super(act, android.R.layout.simple_list_item_multiple_choice, items);
        this.select = select;
        this.selPos = -1;
        this.listener = null;
    }

    public GroupListAdapter(GroupListSelect select, Activity act, List items, int selPos, StatusCallback listener) {
        super(act, android.R.layout.simple_list_item_single_choice, items);
        this.select = select;
        this.selPos = selPos;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
        v.setChecked(listener == null ? select.selectedItems.contains(getItem(position)) : position == selPos);
        // The tag and the listener are set again on every bind, so a recycled view reports its
        // current position.
        v.setTag(position);
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (listener != null) {
            // The listener gets the position as its first argument; the other two are always 0 and
            // null here.
            listener.onStatus(position, 0, null);
        } else {
            Object item = getItem(position);
            // remove returns false when the item was not selected, so this toggles it; the redraw
            // then shows the new check state.
            if (!select.selectedItems.remove(item)) select.selectedItems.add(item);
            notifyDataSetChanged();
        }
    }
}
