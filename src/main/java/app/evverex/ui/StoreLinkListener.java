/*
 * Preference click handler that opens the Google Play dialog for one of two fixed package names
 * chosen by mode: 0 for the first, and anything else for the second.
 */
package app.evverex.ui;

import android.app.Activity;

import androidx.preference.Preference;

public final class StoreLinkListener implements Preference.OnPreferenceClickListener {
    public final Activity activity;
    public final int mode;

    public StoreLinkListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean consumed = true;
        switch (mode) {
            case 0:
                ExternalUtil.showGooglePlayDialog(this.activity, "com.example.mapapp");
                break;
            default:
                ExternalUtil.showGooglePlayDialog(this.activity, "com.example.flashapp");
                break;
        }
        // Returning true reports the click as handled to the preference framework.
        return consumed;
    }
}
