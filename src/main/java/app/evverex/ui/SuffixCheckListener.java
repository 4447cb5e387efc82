/*
 * Swaps the extension in a file-name field to match the checked radio button. values and suffixes
 * are parallel arrays: the checked id's position in values picks the suffix.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.evverex_impl.ChartView;

import util.StringUtil;

public final class SuffixCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final EditText editText;
    public final int[] values;
    public final String[] suffixes;
    public final ChartView chartView;
    public final View hideView;

    public SuffixCheckListener(EditText et, int[] vals, String[] sufs, ChartView cv, View hv) {
        editText = et;
        values = vals;
        suffixes = sufs;
        chartView = cv;
        hideView = hv;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String cur = editText.getText().toString();
        int lastIndexOfDot = cur.lastIndexOf(".");
        // Text after the last dot is dropped, and with no dot the whole text is kept. Example:
        // "route.gpx" with the id at values[1] checked keeps "route" and appends suffixes[1].
        String pre = lastIndexOfDot >= 0 ? cur.substring(0, lastIndexOfDot) : cur;
        int index = ExternalUtil.indexOfInt(values, checkedId);
        String suf = suffixes[index];
        editText.setText(StringUtil.joinWith(pre, ".").append(suf).toString());
        // Outside time mode, hideView is shown only for the second suffix; in time mode its
        // visibility is left unchanged.
        if (!chartView.timeMode) {
            hideView.setVisibility((index == 1) ? View.VISIBLE : View.GONE);
        }
    }
}
