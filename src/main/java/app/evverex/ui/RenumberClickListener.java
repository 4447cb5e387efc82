/*
 * When the OK button is pressed, groups are renumbered in list order. Column 1 of each row is set
 * to its 1-based position, and the rows are saved again under their keys. The activity then
 * reloads its groups, refreshes the pager and returns to the first page.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.selrovio.evverex_impl.KukanAct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 振り直しOK
public final class RenumberClickListener implements DialogInterface.OnClickListener {

	public final StringListAdapter data;
	public final int selectedIndex;
	public final PagerPageListener activityHolder;

	public RenumberClickListener(StringListAdapter data, PagerPageListener activityHolder) {
		this.data = data;
		// The number is always written into column 1 of each row.
		this.selectedIndex = 1;
		this.activityHolder = activityHolder;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		List items = data.rows;
		List keys = data.keys;
		Map<Integer, String[]> newMap = new HashMap();
		// The loop runs over keys.size(), so rows must have at least as many entries. The third
		// row, for example, gets "3".
		for (int i = 0;i < keys.size(); i++) {
			String[] row = (String[]) items.get(i);
			row[selectedIndex] = String.valueOf(i + 1);
			newMap.put((Integer) keys.get(i), row);
		}
		KukanAct act = activityHolder.activity;
		TrackExporter.saveGroups(act, newMap);
		act.reloadGroups();
		act.pageAdapter.notifyDataSetChanged();
		// currentIndex is reset together with the pager, since the set of pages has just changed.
		act.currentIndex = 0;
		act.viewPager.setCurrentItem(0);
	}
}
