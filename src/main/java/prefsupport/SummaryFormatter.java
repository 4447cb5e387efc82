package prefsupport;

import android.content.Context;

/** Holds the text last given to a preference and hands it back for display. */
public final class SummaryFormatter {
    public final Context context;
    public String text;

    public SummaryFormatter(Context context) {
        this.context = context;
    }

    public CharSequence format() {
        return text;
    }
}
