package com.selrovio.evverex_impl;

/** Reloads the arrival alarm list and its count in the title. */
final class RefreshRunnable implements Runnable {
    final ArrivalAlarmListAct activity;

    RefreshRunnable(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setupList();
        activity.updateTitle();
    }
}
