package com.selrovio.evverex_impl;

import android.content.DialogInterface;

/** The import dialog closed (either button): the list is read again. */
final class ImportDismissListener implements DialogInterface.OnDismissListener {
    final ArrivalAlarmListAct activity;

    ImportDismissListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.refresher.run();
    }
}
