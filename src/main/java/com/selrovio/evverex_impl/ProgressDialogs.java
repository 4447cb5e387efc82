/*
 * Builds a progress dialog for an activity by passing the activity and the message straight to
 * BackupUtils.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.ProgressDialog;

import app.evverex.ui.BackupUtils;

final class ProgressDialogs {

    static ProgressDialog create(Activity act, String message) {
        return BackupUtils.createProgressDialog(act, message);
    }
}
