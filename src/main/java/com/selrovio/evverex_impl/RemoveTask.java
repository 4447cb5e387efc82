/*
 * Posted to the UI thread by TrimThread, and closes that thread's progress dialog through
 * BackupUtils.dismissSafely once trimming has ended.
 */
package com.selrovio.evverex_impl;

import app.evverex.ui.BackupUtils;

// RemoveTask — dismiss the TrimThread progress dialog.
public final class RemoveTask implements Runnable {
    public final TrimThread thread;
    public RemoveTask(TrimThread trimThread) { this.thread = trimThread; }
    @Override public final void run() {
        BackupUtils.dismissSafely(thread.progressDialog);
    }
}
