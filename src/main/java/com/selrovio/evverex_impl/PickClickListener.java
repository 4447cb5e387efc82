package com.selrovio.evverex_impl;

import android.view.View;

/** The import button: pick a CSV file in the folder browser. */
final class PickClickListener implements View.OnClickListener {
    final ArrivalAlarmListAct activity;

    PickClickListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImportFile();
    }
}
