/*
 * Refreshes the disk-usage display when the user switches tabs and controls whether the panel is
 * visible.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.selrovio.evverex_impl.DRadioGroup;
import com.selrovio.evverex_impl.SettingAct;

// タブ切替時に表示を更新し、3番目のタブではパネルを隠す
public final class TabChangeListener implements TabHost.OnTabChangeListener{

	public final long baseTime;
	public final Activity activity;
	public final TabHost tabHost;
	public final boolean flag;
	public final View panel;
	public final RadioGroup radioGroup;
	public final DRadioGroup dRadioGroup;
	public final View view;

	public TabChangeListener(TabHost tabHost, Activity activity, View view2, boolean flag, long baseTime, RadioGroup radioGroup, View panel, DRadioGroup dRadioGroup) {
		this.tabHost = tabHost;
		this.activity = activity;
		this.view = view2;
		this.flag = flag;
		this.baseTime = baseTime;
		this.radioGroup = radioGroup;
		this.panel = panel;
		this.dRadioGroup = dRadioGroup;
	}

	@Override
	public final void onTabChanged(String tabId) {
		int currentTabId = tabHost.getCurrentTab();

		SettingAct.log("tabHost.onTabChanged:" + currentTabId);


		// Tab 0 passes the checked id of the standard RadioGroup and tab 1 passes
		// DRadioGroup.selectedId. Both make the panel visible again. Tab 2 only hides the panel,
		// and any other tab changes nothing.
		switch (currentTabId) {
			case 0:
				SettingAct.showAvailDisk(activity, view, flag, baseTime, currentTabId, radioGroup.getCheckedRadioButtonId());
				panel.setVisibility(View.VISIBLE);
				break;
			case 1:
				SettingAct.showAvailDisk(activity, view, flag, baseTime, currentTabId, dRadioGroup.selectedId);
				panel.setVisibility(View.VISIBLE);
				break;
			case 2:
				panel.setVisibility(View.GONE);
			default:
				break;
		}
	}
}
