/*
 * Scans basePath off the UI thread for folders and for files with the title's extension, then
 * sorts them. On the UI thread it hands over the list and the file count, closes the progress
 * dialog and redraws the screen.
 */
package com.selrovio.evverex_impl;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.evverex.ui.BackupUtils;

/**
 * Reads the folder: its subfolders and the files whose extension is the dialog title ("CSV"),
 * sorted by FolderListAct.nameComparator; count is the number of such files.
 */
final class FolderLoadThread extends Thread {
    final FolderListAct activity;
    final ProgressDialog progress;

    FolderLoadThread(FolderListAct activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        final FolderListAct a = activity;
        final List list = new ArrayList();
        // A title of "CSV" gives ".csv". A null title gives "", which every file name ends with.
        String ext = a.dialogTitle == null ? "" : "." + a.dialogTitle.toLowerCase();
        int files = 0;
        // listFiles returns null when the path is not a readable folder, and the screen then shows
        // an empty list.
        File[] all = a.basePath.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isDirectory()) {
                    list.add(f);
                } else if (f.getName().toLowerCase().endsWith(ext)) {
                    list.add(f);
                    files++;
                }
            }
        }
        Collections.sort(list, FolderListAct.nameComparator);
        final Integer count = files;
        // files and count are set only on the UI thread, and only after the whole list is built
        // and sorted.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.files = list;
                a.count = count;
                BackupUtils.dismissSafely(progress);
                a.refreshView();
            }
        });
    }
}
