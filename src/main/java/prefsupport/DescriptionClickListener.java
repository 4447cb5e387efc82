package prefsupport;

import android.view.View;

import androidx.preference.Preference;

/** A tap anywhere on the row clicks the preference. */
public final class DescriptionClickListener implements View.OnClickListener {
    public final Preference preference;

    public DescriptionClickListener(Preference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        preference.performClick();
    }
}
