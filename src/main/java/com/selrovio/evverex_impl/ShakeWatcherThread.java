/*
 * Polls once a second until the activity is finishing. Each time targetFile is gone, it posts
 * ShowTestTitleRunnable to the UI thread, which resets the status title and sets armFileMissing.
 */
package com.selrovio.evverex_impl;

import android.os.SystemClock;

// ShakeWatcherThread — watches target file deleted → shows test title.
public final class ShakeWatcherThread extends Thread {
    public final ArmTestClickListener tester;
    public ShakeWatcherThread(ArmTestClickListener tester) { this.tester = tester; }
    @Override public final void run() {
        while (!tester.owner.activity.isFinishing()) {
            if (!tester.targetFile.exists()) tester.owner.activity.runOnUiThread(new ShowTestTitleRunnable(this));
            SystemClock.sleep(1000);
        }
        SettingAct.log("ShakeWatcher break");
    }
}
