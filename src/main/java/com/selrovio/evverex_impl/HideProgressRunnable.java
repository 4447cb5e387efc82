package com.selrovio.evverex_impl;

// HideProgressRunnable — updates the trim preference after the caches were deleted.
public final class HideProgressRunnable implements Runnable {
    public final TrimThread trimThread;
    public HideProgressRunnable(TrimThread trimThread) { this.trimThread = trimThread; }
    /**
     * Runs on the UI thread; TrimThread posts it only while the activity is not finishing.
     */
    @Override public final void run() {
        trimThread.starter.preference.setEnabled(false);
    }
}
