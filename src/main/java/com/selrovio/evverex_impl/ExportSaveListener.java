/*
 * Saves the alarm list as CSV under the name typed in the export dialog, without sending it.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;
import android.widget.EditText;

/** Export dialog: save the list as CSV under the typed name. */
final class ExportSaveListener implements DialogInterface.OnClickListener {
    final ArrivalAlarmListAct activity;
    final EditText fileNameText;

    ExportSaveListener(ArrivalAlarmListAct activity, EditText fileNameText) {
        this.activity = activity;
        this.fileNameText = fileNameText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read when the button is pressed; ExportSendListener passes true instead.
        activity.exportCsv(fileNameText.getText().toString(), false);
    }
}
