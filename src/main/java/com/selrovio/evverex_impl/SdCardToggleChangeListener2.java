/*
 * Handles the external-SD switch. It first resets the SD path cache, the SD-usable flag, all
 * GpsCache caches and the resume tab in every case. When the switch is turned on, it tries to save
 * the path given at construction, and on failure it vetoes the change with an error dialog.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;
import android.widget.Toast;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.GpsCache;

import com.selrovio.evverex.R;

public final class SdCardToggleChangeListener2 implements Preference.OnPreferenceChangeListener {

    public final String path;
    public final SettingAct.SettingFragment host;

    public SdCardToggleChangeListener2(SettingAct.SettingFragment settingPrefsHolder, String str) {
        this.host = settingPrefsHolder;
        this.path = str;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        SettingAct settingAct = this.host.activity;
        // This reset runs before the new value is checked, so it also happens when the change is
        // turned off or later rejected.
        SdCardManageAct.cachedSdEvverexPath = null;
        GpsCache.sdCardUsable = null;
        GpsCache.deleteAllCaches(settingAct);
        RecordStorage.setResumeTabIndex(settingAct, 0);
        if (((Boolean) obj).booleanValue()) {
            // Turning on needs trySetSdPath to accept this.path; setUsingExternalSd and the long
            // toast follow only if it does.
            if (SdCardManageAct.trySetSdPath(this.host.activity, this.path)) {
                SdCardManageAct.setUsingExternalSd(this.host.activity, true);
                Toast.makeText(this.host.activity, R.string.scma_t_afterset, 1).show();
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
            builder.setTitle(R.string.rd_sdcard_err);
            // The message shows the path currently saved, read back through getSavedSdPath, not
            // this.path that was just rejected.
            builder.setMessage(this.host.getString(R.string.scma_set_err) + "\n" + SdCardManageAct.getSavedSdPath(this.host.activity));
            builder.setPositiveButton(R.string.dialog_ok, new DismissDialogListener2());
            builder.show();
            return false;
        }
        // Turning off needs only the cache reset done above.
        return true;
    }
}
