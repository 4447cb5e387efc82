package com.selrovio.evverex_impl;

import android.content.DialogInterface;
import android.widget.EditText;

/** Export dialog: write the CSV under the typed name and send it. */
final class ExportSendListener implements DialogInterface.OnClickListener {
    final ArrivalAlarmListAct activity;
    final EditText fileNameText;

    ExportSendListener(ArrivalAlarmListAct activity, EditText fileNameText) {
        this.activity = activity;
        this.fileNameText = fileNameText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exportCsv(fileNameText.getText().toString(), true);
    }
}
