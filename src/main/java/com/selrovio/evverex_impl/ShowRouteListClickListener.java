/*
 * Reads the route list file from the alarm directory when the preference is tapped. It shows each
 * line of the file as a bulleted entry in an information dialog.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.FileUtil;

import java.io.File;

public final class ShowRouteListClickListener implements Preference.OnPreferenceClickListener {

    public final SettingAct.SettingFragment host;

    public ShowRouteListClickListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = this.host.activity;
        String parent = AlarmReceiver.getArmDir(context);
        // The file is the parent path from AlarmReceiver.getArmDir, then the separator, then
        // "armr2".
        File routeFile = new File(util.StringUtil.concat(util.StringUtil.builder(parent), File.separator, "armr2"));
        // When the read gives null or an empty string, TextUtils.isEmpty picks the no-data text.
        // Otherwise, for example, "a\nb\n" is trimmed to "a\nb", and with a bullet added before
        // each line it becomes bullet "a", newline, bullet "b".
        String fileContent = FileUtil.readFileText(routeFile);
        // one route per line, each shown with a bullet
        String display = TextUtils.isEmpty(fileContent) ? context.getString(R.string.ar_route_nodata) : "\u30fb" + fileContent.trim().replace("\n", "\n\u30fb");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.sa_arm_routelist_t);
        builder.setMessage(display);
        builder.setPositiveButton(R.string.dialog_ok, new DismissDialogListener3());
        // The dialog does not block, so true is returned while it is still open.
        builder.show();
        return true;
    }
}
