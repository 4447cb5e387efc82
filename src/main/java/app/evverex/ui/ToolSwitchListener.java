/*
 * Shows the panel that matches the checked radio button and hides the others, for either the
 * edit-tool group or the smoothing group depending on mode.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.selrovio.evverex.R;

/**
 * 2つのラジオグループに対する「選択されたら該当リニアレイアウトを表示」統合リスナー。
 * - mode 0 : 編集ツールのラジオ → 6種類の et_ll を切替
 * - mode 1 : スムージングのラジオ → method1 と method2 を切替
 */
public final class ToolSwitchListener implements RadioGroup.OnCheckedChangeListener {
    public final View root;
    public final int mode;

    public ToolSwitchListener(View root, int mode) {
        this.mode = mode;
        this.root = root;
    }

    @Override
    public final void onCheckedChanged(RadioGroup rg, int cI) {
        switch (mode) {
            //=====< 編集ツール選択 >===
            case 0: {
                // The arrays are parallel: the button at position i in tabIds shows the layout at
                // position i in layoutIds.
                final int[] tabIds = { R.id.edtool_1, R.id.edtool_2, R.id.edtool_3, R.id.edtool_4, R.id.edtool_5, R.id.edtool_6 };
                final int[] layoutIds = { R.id.et_ll1, R.id.et_ll2, R.id.et_ll3, R.id.et_ll4, R.id.et_ll5, R.id.et_ll6 };

                int idx = ExternalUtil.indexOfInt(tabIds, cI);
                int fixCI = layoutIds[idx];

                // All six panels are hidden first, so only the chosen one is visible afterwards.
                for(int i=0; i<6; i++)
                    root.findViewById(layoutIds[i]).setVisibility(View.GONE);
                root.findViewById(fixCI).setVisibility(View.VISIBLE);
                break;
            } default: {
                //=====< スムージング選択（method1/method2） >===
                boolean isMethod1 = cI == R.id.smo_method_1;
                // Any id other than smo_method_1 shows method2, including -1 when the group's
                // check is cleared.
                root.findViewById(R.id.ll_smo_method1).setVisibility(isMethod1 ? View.VISIBLE : View.GONE);
                root.findViewById(R.id.ll_smo_method2).setVisibility(isMethod1 ? View.GONE : View.VISIBLE);
                break;
            }
        }
    }
}
