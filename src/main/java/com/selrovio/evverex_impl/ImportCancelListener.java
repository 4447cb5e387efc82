package com.selrovio.evverex_impl;

import android.content.DialogInterface;

/** A button of the arrival alarm list's dialogs that only closes the dialog. */
final class ImportCancelListener implements DialogInterface.OnClickListener {
    final ArrivalAlarmListAct activity;

    ImportCancelListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
