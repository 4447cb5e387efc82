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
    public final void A(int resId) {
        formatter.text = ctx.getString(resId);
        // Calls super.B, not this.B, so the formatted text is not formatted a second time.
        super.B(formatter.format());
    }

    @Override
    public final void B(CharSequence text) {
        // Accepts only a String or null; any other CharSequence, such as a Spannable, throws
        // ClassCastException.
        formatter.text = (String) text;
        super.B(formatter.format());
    }

    @Override
    public final void x(String text) {
        super.x(text);
        super.B(formatter.format());
    }


}
