/*
 * Opens SdCardManageAct for a result when the preference is tapped. It refuses while
 * RecordStorage.isRunFlag1Set reports true.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;

public final class OpenSdCardManageClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public OpenSdCardManageClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While that flag is set, a short toast is shown and false is returned without opening
        // anything.
        if (RecordStorage.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            return false;
        }
        Intent intent = new Intent(this.host.activity, SdCardManageAct.class);
        SettingAct settingAct = this.host.activity;
        // Launched from the activity, so the result with request code 5 reaches
        // SettingAct.onActivityResult.
        settingAct.startActivityForResult(intent, 5); // request code 5
        return true;
    }
}
