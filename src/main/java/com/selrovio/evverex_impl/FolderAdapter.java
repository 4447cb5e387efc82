/*
 * Shows the folder screen's files, which FolderLoadThread fills in, as one-line text rows, with a
 * "/" after each folder name.
 */
package com.selrovio.evverex_impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/** Rows of the folder browser: folder names end in "/". */
final class FolderAdapter extends BaseAdapter {
    final FolderListAct activity;

    FolderAdapter(FolderListAct activity) {
        this.activity = activity;
    }

    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // There are zero rows while files is still null, before the first load has finished.
        return activity.files == null ? 0 : activity.files.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView row is reused; otherwise a simple_list_item_1 row is inflated
        // without attaching it to the list.
        TextView v = convertView instanceof TextView ? (TextView) convertView
                : (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        File f = (File) getItem(position);
        // isDirectory is checked each time a row is bound, so a folder named "Maps" shows as
        // "Maps/".
        v.setText(f.isDirectory() ? f.getName() + "/" : f.getName());
        return v;
    }
}
