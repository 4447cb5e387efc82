/*
 * Shows a preference row styled as a category header whose title is drawn underlined, and which
 * stays enabled, selectable and clickable at all times. The two-argument constructor picks the
 * style attribute from the theme. Each bind hands clicks on the whole row to a
 * DescriptionClickListener built with this preference.
 */
package com.selrovio.pref_util;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrovio.evverex.R;

import prefsupport.DescriptionClickListener;

import settings.PrefFlags;

public class DescriptionPreference extends Preference {
    public DescriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes 0 as the default style resource, so only the theme attribute given here supplies
        // the style.
        super(context, attrs, defStyleAttr, 0);
    }

    public DescriptionPreference(Context context, AttributeSet attrs) {
        this(context, attrs, defStyleAttr(context));
    }

    /**
     * Returns true whatever enabled state was set on the preference, so that flag never greys the
     * row out.
     */
    @Override
    public final boolean isEnabled() {
        return true;
    }
    /**
     * Kept selectable so the list treats the row as clickable even though it uses a category
     * style.
     */
    @Override
    public final boolean isSelectable() {
        return true;
    }

    // Uses the app's category style when the theme defines one, else the platform's.
    @SuppressWarnings("UnnecessaryParentheses")
    private static int defStyleAttr(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.preferenceCategoryStyle, tv, true);
        // resolveAttribute leaves resourceId at 0 when the theme has no value for the app
        // attribute, and that case falls back.
        return (tv.resourceId != 0) ? R.attr.preferenceCategoryStyle : android.R.attr.preferenceCategoryStyle;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        View view = holder.itemView;
        // Replaces whatever click listener the reused row view held, on every bind.
        view.setOnClickListener(new DescriptionClickListener(this));

        TextView title_view = (TextView) holder.findViewById(android.R.id.title);
        if (title_view != null) {
            CharSequence mytitle = getTitle();

            // A null or empty title hides the view instead of leaving a blank line in the row.
            if (!TextUtils.isEmpty(mytitle)) {

                String str = mytitle.toString();
                boolean flag = PrefFlags.flag;

                // The title is always shown underlined.
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(str);
                UnderlineSpan span = new UnderlineSpan();
                // The span runs from index 0 to the full length, so every character of the title
                // is underlined.
                spannable.setSpan(span,0,str.length(),spannable.getSpanFlags(span));
                title_view.setText(spannable, TextView.BufferType.SPANNABLE);
                title_view.setVisibility(View.VISIBLE);

            } else {
                title_view.setVisibility(View.GONE);
            }
        }

        // Forced on after binding so the row stays clickable and focusable regardless of what the
        // base layout set.
        view.setEnabled(true);
        view.setFocusable(true);
        view.setClickable(true);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);


    }
}
