/*
 * Gives short names to the string resource ids that the arrival alarm list and the folder browser
 * use. Each field holds an R.string id, not the text, so callers pass it to getString or to a
 * dialog builder.
 */
package com.selrovio.evverex_impl;

import com.selrovio.evverex.R;

/** The strings of the arrival alarm list and the folder browser, under the names those screens use. */
final class StringRes {
    static final int alarmTitle = R.string.sa_arm_list_t;
    static final int savedTitle = R.string.aal_saved_dt;
    static final int ok = R.string.dialog_ok;
    static final int cancel = R.string.dialog_cancel;
    static final int importTitle = R.string.aal_import_dt;
    static final int confirmMessage = R.string.aal_import_confirm_dm;
    static final int importMessage = R.string.aal_import_dm;
    /**
     * The export file name comes from a string resource, so a translated resource would give a
     * different file name on each locale.
     */
    static final int exportFileName = R.string.aal_export_fn;
    static final int exportTitle = R.string.aal_export_dt;
    static final int save = R.string.aal_save;
    static final int send = R.string.aal_send;
    static final int noAlarms = R.string.aal_t_noalarm;
    static final int folderCount = R.string.fla_count;
    static final int loading = R.string.fla_loading;
}
