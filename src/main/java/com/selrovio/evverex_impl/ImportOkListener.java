/*
 * Stores the alarms read from the imported CSV in place of the saved list when the import dialog's
 * OK is pressed.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/** The import dialog's OK: the imported alarms replace the current list. */
final class ImportOkListener implements DialogInterface.OnClickListener {
    final Context context;
    final ArrivalAlarmListAct activity;
    final List list;

    ImportOkListener(Context context, ArrivalAlarmListAct activity, List list) {
        this.context = context;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the stored list is replaced here; ImportDismissListener runs the activity's
        // refresher once the dialog closes.
        AlarmReceiver.save(list);
    }
}
