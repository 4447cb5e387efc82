/*
 * When run flag 1 is set, it shows a toast and returns false. Otherwise it shows a progress dialog
 * and starts TrimThread with it; that thread clears the caches and later posts the dialog's
 * dismissal.
 */
package com.selrovio.evverex_impl;

import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.DetachAwareProgressDialog;

// TrimStartClickListener — shows a progress dialog and starts TrimThread unless logging is running.
public final class TrimStartClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public final Preference preference;
    public TrimStartClickListener(SettingAct.SettingFragment owner, Preference preference) { this.owner = owner; this.preference = preference; }
    @Override public final boolean onPreferenceClick(Preference p) {
        if (RecordStorage.isRunFlag1Set(owner.activity)) {
            Toast.makeText(owner.activity, R.string.sa_t_cantlogging, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The dialog is shown on the UI thread before TrimThread starts, so the thread's later
            // dismissal finds it already showing.
            DetachAwareProgressDialog pd = BackupUtils.createProgressDialog(owner.activity, owner.getString(R.string.et_trim_prgmes1));
            pd.show();
            new TrimThread(this, pd).start();
            return true;
        }
    }
}
