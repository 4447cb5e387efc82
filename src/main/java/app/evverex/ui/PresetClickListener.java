/*
 * Click handler that applies a fixed preset: it clears the first checkbox, sets the second by
 * mode, and checks the radio button whose key matches the preset value.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public final class PresetClickListener implements View.OnClickListener {
    public final CheckBox checkBoxA, checkBoxB;
    public final RadioGroup radioGroup;
    public final int[] valueIds;
    public final String[] valueKeys;
    public final int mode;

    public PresetClickListener(CheckBox a, CheckBox b, RadioGroup group, int[] ids, String[] keys, int mode) {
        this.checkBoxA = a;
        this.checkBoxB = b;
        this.radioGroup = group;
        this.valueIds = ids;
        this.valueKeys = keys;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        checkBoxA.setChecked(false);
        CheckBox target;
        String value;
        // Mode 0 clears the second box and picks key "1"; any other mode checks it and picks "5".
        switch (mode) {
            case 0:
                target = checkBoxB;
                target.setChecked(false);
                value = "1";
                break;
            default:
                target = checkBoxB;
                target.setChecked(true);
                value = "5";
                break;
        }
        // valueKeys and valueIds are parallel, so the key's index selects the radio id at the same
        // position.
        int idx = ExternalUtil.indexOfString(value, valueKeys);
        radioGroup.check(valueIds[idx]);
    }
}
