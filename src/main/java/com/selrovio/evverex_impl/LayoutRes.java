package com.selrovio.evverex_impl;

import com.selrovio.evverex.R;

/** The layouts of the arrival alarm list and the folder browser, under the names those screens use. */
final class LayoutRes {
    static final int activityAlarmList = R.layout.arrival_alarm_list;
    static final int alarmListHeader = R.layout.arrival_alarm_header;
    static final int exportDialog = R.layout.arrival_alarm_export;
    static final int folderList = R.layout.folder_list;
}
