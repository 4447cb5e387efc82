/*
 * Applies a background altitude lookup to the edit screen on the UI thread: it shows or hides one
 * radio option, tags a button with the altitude-source value, and swaps a label and its help text
 * by a flag.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrovio.evverex.R;

public final class AltToolUpdater implements Runnable {
    public final CityLookupTask owner;
    public final boolean visible;
    public final int tagValue;
    public final boolean altChanged;

    public AltToolUpdater(CityLookupTask o0_, boolean z, int i, boolean b) {
        this.owner = o0_;
        this.visible = z;
        this.tagValue = i;
        this.altChanged = b;
    }

    @Override
    public final void run() {
        View root = owner.view;
        // The same edtool_6 view is shown or hidden here and relabeled below as a RadioButton.
        root.findViewById(R.id.edtool_6).setVisibility(visible ? View.VISIBLE : View.GONE);
        View btn = root.findViewById(R.id.btnEditGsiAlt);
        // Stores the altitude-source value on the button itself, where it can be read back through
        // getTag.
        btn.setTag(tagValue);
        TextView t1 = (RadioButton) root.findViewById(R.id.edtool_6);
        t1.setText(altChanged ? R.string.et_altchange_t1 : R.string.et_altchange_t2);
        TextView t2 = (TextView) root.findViewById(R.id.et_help_dm6);
        t2.setText(altChanged ? R.string.et_altchange_s1 : R.string.et_altchange_s2);
    }
}
