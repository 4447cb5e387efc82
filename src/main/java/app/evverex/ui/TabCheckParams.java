/*
 * Immutable holder for an activity, an anchor view, a flag, a row id and a TabHost, the same five
 * values TabRadioListener takes.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

// タブ関連のパラメータ
public final class TabCheckParams {
    public final Activity activity;
    public final View anchor;
    public final boolean flag;
    public final long rowId;
    public final TabHost tabHost;

    public TabCheckParams(Activity activity, View anchor, boolean flag, long rowId, TabHost tabHost) {
        this.activity = activity;
        this.anchor = anchor;
        this.flag = flag;
        this.rowId = rowId;
        this.tabHost = tabHost;
    }
}
