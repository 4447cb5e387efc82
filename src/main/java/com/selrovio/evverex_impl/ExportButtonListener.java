package com.selrovio.evverex_impl;

import android.view.View;

/** The export button of the arrival alarm list. */
final class ExportButtonListener implements View.OnClickListener {
    final ArrivalAlarmListAct activity;

    ExportButtonListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showExportDialog();
    }
}
