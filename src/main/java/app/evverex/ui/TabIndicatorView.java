/*
 * A centred text label with 8 dp of padding on every side, used as a tab indicator.
 */
package app.evverex.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A plain text tab label for TabHost.TabSpec.setIndicator. */
public final class TabIndicatorView extends TextView {

    public TabIndicatorView(Context context, String label) {
        super(context);
        // Converts 8 dp to pixels, truncated: a density of 1.5 gives 12 px and a density of 2
        // gives 16 px.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setText(label);
        setGravity(Gravity.CENTER);
        setPadding(pad, pad, pad, pad);
    }
}
