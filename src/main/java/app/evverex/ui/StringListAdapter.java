/*
 * Shows a fixed String array as white text rows, hiding the row at selectedPosition while keeping
 * its space.
 */
package app.evverex.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;
import java.util.List;

public final class StringListAdapter extends BaseAdapter {
    public final Context context;
    /**
     * 7 density-independent pixels, converted with KukanAct.density when this class loads, so
     * density must be set before the adapter class is first used.
     */
    public final static int ITEM_PADDING = (int)(7f * KukanAct.density);
    public final String[] items;
    public final List rows;
    public final List keys;

    /**
     * -1 means no row is hidden.
     */
    public int selectedPosition = -1;

    public StringListAdapter(Context context, String[] items, ArrayList arrayList, ArrayList arrayList2) {
        this.context = context;
        this.items = items;
        this.rows = arrayList;
        this.keys = arrayList2;
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final Object getItem(int position) {
        return items[position];
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        // Styling is applied only when a new TextView is created; recycled views keep it and only
        // get new text and visibility.
        if (view == null) {
            TextView textView2 = new TextView(context);
            textView = textView2;
            textView2.setTextColor(Color.WHITE);
            textView2.setPadding(ITEM_PADDING, ITEM_PADDING, 0, ITEM_PADDING);
            // Unit 2 is scaled pixels, so the default size is 20sp; a positive stored title font
            // size then replaces it.
            textView2.setTextSize(2, 20.0f);
            ExternalUtil.setTextSizeIfPositive(textView2, RecordStorage.getFontSizeTitle(context));
        } else {
            textView = (TextView) view;
        }
        textView.setText(items[position]);
        // INVISIBLE rather than GONE keeps the row's height, so the rows around it don't shift.
        if (position == selectedPosition) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        return textView;
    }

}
