/*
 * Turns a spinner choice into a group-list filter, repopulates the list, and saves the filter to
 * preferences so it persists.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final GroupListSelect groupList;
    public final Spinner spinner;
    public final String[] items;
    public final Activity activity;
    public final StatusCallback listener;

	public SpinnerSelectionListener(GroupListSelect groupList,
			Spinner spinner,
			String[] items,
			Activity activity,
			WidgetSpeedText listener
			) {
		this.groupList = groupList;
		this.spinner = spinner;
		this.items = items;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View Vw, int pos,
            long id) {

        Spinner spinner = this.spinner;
		// Reads the position from the spinner itself rather than from the pos argument.
		int position = spinner.getSelectedItemPosition();
		String selectedItem = items[position];

		GroupListSelect groupList = this.groupList;

		// 0 = first entry, 4 = last entry, 3 = a group in between
		groupList.filterMode = 3;
		if (position == 0)
			groupList.filterMode = 0;
		else if (position == items.length - 1)
			groupList.filterMode = 4;

		if (groupList.filterMode == 3)
			groupList.filterKeyword = selectedItem.substring(0, selectedItem.lastIndexOf(" ("));
		else groupList.filterKeyword = "";

        groupList.populateList(activity, groupList.filterMode, selectedItem, (WidgetSpeedText) listener);

        // The preferences file name is GLS plus the list's prefix, keyed this way to store mode as
        // p1 and keyword as p2.
        SharedPreferences.Editor editor = activity.getSharedPreferences("GLS" + groupList.minPrefix, 0).edit();
		editor.putInt("p1", groupList.filterMode);
		editor.putString("p2", groupList.filterKeyword);
		editor.commit();

	}


	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
