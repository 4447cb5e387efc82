/*
 * Guards switching a preference off. When the new value is false and
 * SignalMonitor.needsSignalWorkaround is false for the activity, the change is refused and a
 * dialog is shown instead. If summaryText differs from sa_recsignal_skipsleep_s4, the dialog shows
 * the summary followed by sa_recsignal_force, and its OK button goes to
 * PowerSignalResetClickListener. If summaryText matches, the dialog shows the doze setting image
 * and a long toast repeats the summary. Any other change clears RecordStorage.cachedFlagH and is
 * accepted.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.SignalMonitor;
import util.StringUtil;

public final class SkipSleepPreferenceListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingFragment settings;
    public final String summaryText;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        if (!(Boolean) obj && !SignalMonitor.needsSignalWorkaround(settings.activity)) {
            String stringResource = settings.getString(R.string.sa_recsignal_skipsleep_s4);
            final String summary = summaryText;

            if (!summary.equals(stringResource)) {
                new AlertDialog.Builder(settings.activity)
                        .setTitle(summary)
                        .setMessage(StringUtil.appendWithNewline(summary, "\n")
                                .append(settings.getString(R.string.sa_recsignal_force))
                                .toString())
                        .setPositiveButton(R.string.dialog_ok, new PowerSignalResetClickListener(this))
                        .setNegativeButton(R.string.dialog_cancel, new EmptyDialogClickListenerFour())
                        .show();
            } else {

                ImageView imageView = new ImageView(settings.activity);
                imageView.setImageResource(R.drawable.dozesetting);
                new AlertDialog.Builder(settings.activity)
                        .setView(imageView)
                        .setPositiveButton(R.string.dialog_close, new EmptyDialogClickListenerTwo())
                        .show();

                Toast.makeText(settings.activity, summary, Toast.LENGTH_LONG).show();
            }
            // Returning false keeps the stored value as it was, even though a dialog has been
            // shown.
            return false;
        }

        // cachedFlagH is cleared only when a change is accepted.
        RecordStorage.cachedFlagH = null;
        return true;
    }


    public SkipSleepPreferenceListener(SettingAct.SettingFragment settingFragment, String summaryText) {
        this.settings = settingFragment;
        this.summaryText = summaryText;
    }
}
