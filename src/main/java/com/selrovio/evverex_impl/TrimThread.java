/*
 * Calls GpsCache.deleteAllCaches off the UI thread. It then posts HideProgressRunnable to disable
 * the starting preference and RemoveTask to close the dialog, each only while the activity is not
 * finishing.
 */
package com.selrovio.evverex_impl;

import android.app.ProgressDialog;

import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.GpsCache;

// TrimThread — deletes all caches, then posts the preference update and the dialog dismissal.
public final class TrimThread extends Thread {
    public final TrimStartClickListener starter;
    public final ProgressDialog progressDialog;
    public TrimThread(TrimStartClickListener starter, DetachAwareProgressDialog pd) { this.starter = starter; this.progressDialog = pd; }
    @Override public final void run() {
        try {
            GpsCache.deleteAllCaches(starter.owner.activity);
            if (!starter.owner.activity.isFinishing()) { starter.owner.activity.runOnUiThread(new HideProgressRunnable(this)); }
        } finally {
            if (!starter.owner.activity.isFinishing()) { starter.owner.activity.runOnUiThread(new RemoveTask(this)); }
        }
    }
}
