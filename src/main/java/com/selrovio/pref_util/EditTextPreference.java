/*
 * Wraps the androidx text-entry preference so each title set on it goes through a
 * SummaryFormatter. The raw text is stored on the formatter before format() builds the title that
 * is shown.
 */
package com.selrovio.pref_util;

import android.content.Context;

import prefsupport.SummaryFormatter;

public class EditTextPreference extends androidx.preference.EditTextPreference {
    public final Context ctx;
    public final SummaryFormatter formatter;

    public EditTextPreference(Context context) {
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
        // text must be a String or null; any other CharSequence fails the cast.
        formatter.text = (String) text;
        super.setTitle(formatter.format());
    }

    @Override
    public final void setKey(String text) {
        super.setKey(text);
        // Re-formats the last stored text once the new key is set.
        super.setTitle(formatter.format());
    }


}
