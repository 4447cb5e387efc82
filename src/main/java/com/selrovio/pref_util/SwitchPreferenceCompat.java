package com.selrovio.pref_util;

import android.content.Context;

import prefsupport.SummaryFormatter;

/**
 * Wraps the androidx switch preference so the title passes through a SummaryFormatter. The raw
 * text goes into the formatter's text field first, and format() then produces the title actually
 * set.
 */
public class SwitchPreferenceCompat extends androidx.preference.SwitchPreferenceCompat {
    public final Context ctx;
    public final SummaryFormatter formatter;

    public SwitchPreferenceCompat(Context context) {
        super(context, null);
        this.ctx = context;
        formatter = new SummaryFormatter(ctx);
    }

    @Override
    public final void setTitle(int resId) {
        formatter.text = ctx.getString(resId);
        super.setTitle(formatter.format());
    }

    @Override
    public final void setTitle(CharSequence text) {
        // Only a String or null passes this cast; other CharSequence types throw.
        formatter.text = (String) text;
        super.setTitle(formatter.format());
    }

    @Override
    public final void setKey(String text) {
        super.setKey(text);
        // Builds the title again from the stored text after the key has been set.
        super.setTitle(formatter.format());
    }


}
