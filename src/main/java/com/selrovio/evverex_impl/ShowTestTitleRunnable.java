/*
 * Posted by ShakeWatcherThread to the UI thread. If the activity is not finishing and statusPref
 * exists, it sets armFileMissing and the first test title, the same state ArmTestClickListener
 * sets after deleting the file.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

// ShowTestTitleRunnable — sets the "test 1" text on the status pref.
public final class ShowTestTitleRunnable implements Runnable {
    public final ShakeWatcherThread watcher;
    public ShowTestTitleRunnable(ShakeWatcherThread watcher) { this.watcher = watcher; }
    @Override public final void run() {
        if (!watcher.tester.owner.activity.isFinishing()) {
            Preference statusPref = watcher.tester.statusPref;
            if (statusPref != null) {
                watcher.tester.owner.activity.armFileMissing = true;
                statusPref.setTitle(R.string.sa_arm_test_t1);
            }
        }
    }
}
