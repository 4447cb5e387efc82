/*
 * Forwards a radio change to SettingAct.showAvailDisk. It passes its fixed activity, anchor, flag
 * and row id, plus the TabHost's current tab and the checked id.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.selrovio.evverex_impl.SettingAct;

public final class TabRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final Activity activity;
    public final View anchor;
    public final boolean flag;
    public final long rowId;
    public final TabHost tabHost;

    public TabRadioListener(Activity activity, View anchor, boolean flag, long rowId, TabHost tabHost) {
        this.activity = activity;
        this.anchor = anchor;
        this.flag = flag;
        this.rowId = rowId;
        this.tabHost = tabHost;
    }

    @Override
    public final void onCheckedChanged(RadioGroup arg0, int arg1) {
        // The current tab is read at each change rather than at construction, so it follows tab
        // switches.
        SettingAct.showAvailDisk(activity, anchor, flag, rowId, tabHost.getCurrentTab(), arg1);
    }
}
