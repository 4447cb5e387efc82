/*
 * Shows a single-choice dialog of backup data on Drive; its list taps and OK button are handled by
 * FileChoiceListener instances that read this runnable's fields. The chosen position is kept in
 * the shared GoogleDriveSync.uploadCount and indexes the items list, so items must follow the
 * order of the choices labels.
 */
package app.evverex.ui;

import android.app.AlertDialog;

import com.google.api.services.drive.Drive;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

import java.util.ArrayList;
import java.util.List;

public final class DataSelectRunnable implements Runnable {
    public DataSelectRunnable(GoogleDriveSync driveSync, MainAct mainAct, String[] choiceLabels, ArrayList fileList, String titleText, Drive driveService, String id, LoadCallback loadCallback) {
        backup = driveSync;
        activity = mainAct;
        choices = choiceLabels;
        items = fileList;
        title = titleText;
        drive = driveService;
        fileId = id;
        callback = loadCallback;
    }

    public final GoogleDriveSync backup;
    public final MainAct activity;
    public final String[] choices;
    public final List items;
    public final String title;
    public final Drive drive;
    public final String fileId;
    public final LoadCallback callback;


    public final void run() {
        DataSelectRunnable dRunnable = this;
        // Reset to 0 to match the item checked when the dialog opens, so pressing OK without
        // tapping the list picks the first entry.
        dRunnable.backup.uploadCount = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(dRunnable.activity)
            .setTitle(R.string.gdu_selectdata_dt);
            FileChoiceListener choiceListener = new FileChoiceListener(dRunnable, 1);
            builder.setSingleChoiceItems(dRunnable.choices, 0, choiceListener)
            .setPositiveButton(R.string.dialog_ok, new FileChoiceListener(dRunnable, 0))
            .setNegativeButton(R.string.dialog_cancel, new ClickHandler(5))
            .show();
    }
}
