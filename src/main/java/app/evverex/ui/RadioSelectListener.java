package app.evverex.ui;

import android.widget.RadioButton;

/**
 * Callback that receives the RadioButton that was selected.
 */
public interface RadioSelectListener {
    void onSelected(RadioButton button);
}
