/*
 * Toggles an arm test on each click, with targetFile and the activity's armFileMissing flag as
 * shared state. When the flag is set, it creates an empty targetFile, starts SpeechTestThread to
 * play the alarm and ShakeWatcherThread to poll the file, and switches statusPref to the second
 * title. Otherwise it deletes the file, sets the flag and restores the first title.
 */
package com.selrovio.evverex_impl;

import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;

import app.evverex.ui.FileUtil;

import java.io.File;

// ArmTestClickListener — toggle arm file + start the speech test and watcher threads.
public final class ArmTestClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public final File targetFile;
    public final int testType;
    public final Preference statusPref;
    public ArmTestClickListener(SettingAct.SettingFragment owner, File targetFile, int testType, Preference statusPref) {
        this.owner = owner; this.targetFile = targetFile; this.testType = testType; this.statusPref = statusPref;
    }
    @Override public final boolean onPreferenceClick(Preference p) {
        if (owner.activity.armFileMissing) {
            try {
                FileUtil.writeText(targetFile,"", false);
                new SpeechTestThread(this).start();
                // The flag is cleared only after the write succeeded and the speech thread
                // started, so a failed write leaves it set and shows the toast instead.
                owner.activity.armFileMissing = false;
                statusPref.setTitle(R.string.sa_arm_test_t2);
                new ShakeWatcherThread(this).start();
            } catch (Exception e) {
                if (MainAct.debug) { e.printStackTrace(); }
                Toast.makeText(owner.activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
            }
        } else {
            targetFile.delete();
            owner.activity.armFileMissing = true;
            statusPref.setTitle(R.string.sa_arm_test_t1);
        }
        return true;
    }
}
