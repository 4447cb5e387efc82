package com.selrovio.evverex_impl;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * A tapped folder opens in a new folder screen; a tapped file is the pick: its path is stored
 * under the preference key given as the action label and every folder screen closes.
 */
final class FolderItemClickListener implements AdapterView.OnItemClickListener {
    final FolderListAct activity;

    FolderItemClickListener(FolderListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderListAct a = activity;
        File f = (File) a.files.get(position);
        if (f.isDirectory()) {
            FolderListAct.startFolderList(a, f.getAbsolutePath(), a.dialogTitle, a.actionLabel, a.selectOnly);
        } else {
            Prefs.putString(a, a.actionLabel, f.getAbsolutePath());
            a.setResult(Activity.RESULT_OK);
            FolderListAct.requestFinish();
            a.finish();
        }
    }
}
