/*
 * Wraps the androidx list preference so titles are routed through a SummaryFormatter. Each setter
 * stores the raw text on the formatter, then sets the result of format() as the real title.
 */
package com.selrovio.pref_util;

import android.content.Context;

import prefsupport.SummaryFormatter;

public class ListPreference extends androidx.preference.ListPreference {
    public final Context ctx;
    public final SummaryFormatter formatter;

    public ListPreference(Context context) {
        super(context, null);
        this.ctx = context;
        formatter = new SummaryFormatter(ctx);
    }

    @Override
    public final void setTitle(int resid) {
        formatter.text = ctx.getString(resid);
        super.setTitle(formatter.format());
    }

    @Override
    public final void setTitle(CharSequence summary) {
        // The argument must be a String or null, because any other CharSequence fails this cast.
        formatter.text = (String) summary;
        super.setTitle(formatter.format());
    }

    @Override
    public final void setKey(String value) {
        super.setKey(value);
        // Re-applies the formatted title after the key changes, reusing the text stored on the
        // formatter.
        super.setTitle(formatter.format());
    }

}
