package com.selrovio.evverex_impl;

import android.content.DialogInterface;

/** The import confirmation's OK: pick the CSV file to import. */
final class ConfirmOkListener implements DialogInterface.OnClickListener {
    final ArrivalAlarmListAct activity;

    ConfirmOkListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.pickImportFile();
    }
}
