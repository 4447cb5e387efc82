package com.selrovio.evverex_impl;

import util.AppUtil;

// RemoveTask — dismiss the TrimThread progress dialog.
public final class RemoveTask implements Runnable {
    public final TrimThread thread;
    public RemoveTask(TrimThread trimThread) { this.thread = trimThread; }
    @Override public final void run() {
        // Posted from TrimThread's finally block, so it also runs when deleting fails.
        AppUtil.dismissSafely(thread.progressDialog);
    }
}
