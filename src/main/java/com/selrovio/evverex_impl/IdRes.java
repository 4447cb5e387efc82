package com.selrovio.evverex_impl;

import com.selrovio.evverex.R;

/** The view ids of the arrival alarm list and the folder browser, under the names those screens use. */
final class IdRes {
    static final int alarmList = R.id.aal_list;
    static final int pickButton = R.id.aal_pick;
    static final int addButton = R.id.aal_add;
    static final int exportButton = R.id.aal_export;
    static final int fileNameText = R.id.aal_filename;
    static final int countText = R.id.fla_count;
    static final int folderList = R.id.fla_list;
    static final int upButton = R.id.fla_up;
    static final int selectButton = R.id.fla_select;
    static final int actionBar = R.id.fla_actionbar;
}
