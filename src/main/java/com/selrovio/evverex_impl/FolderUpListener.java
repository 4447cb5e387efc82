/*
 * Moves this folder screen to the parent of basePath and reloads its rows in the background
 * without a progress dialog.
 */
package com.selrovio.evverex_impl;

import android.view.View;

import java.io.File;

/** Shows the parent folder in this screen. */
final class FolderUpListener implements View.OnClickListener {
    final FolderListAct activity;

    FolderUpListener(FolderListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FolderListAct a = activity;
        File parent = a.basePath.getParentFile();
        // At the root there is no parent folder, so the tap does nothing.
        if (parent == null) return;
        a.basePath = parent;
        new FolderLoadThread(a, null).start();
    }
}
