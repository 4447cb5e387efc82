package com.selrovio.evverex_impl;

import android.app.Activity;
import android.view.View;

/** Picks the folder shown: its path is stored under the action label's key and every folder screen closes. */
final class FolderSelectListener implements View.OnClickListener {
    final FolderListAct activity;

    FolderSelectListener(FolderListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FolderListAct a = activity;
        Prefs.putString(a, a.actionLabel, a.basePath.getAbsolutePath());
        a.setResult(Activity.RESULT_OK);
        FolderListAct.requestFinish();
        a.finish();
    }
}
