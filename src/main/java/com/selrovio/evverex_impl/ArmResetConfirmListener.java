/*
 * Deletes the arm files armr1, armr2 and armr3 once the user confirms. When
 * ChizroidLinkProvider.shouldUseProvider is true it first deletes them from the primary shared
 * directory, ignoring any exception. It then deletes them from the directory that
 * AlarmReceiver.getArmDir returns and logs each result. Every deletion runs while holding
 * AlarmReceiver.lock, and the reset preference is disabled at the end.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;

import java.io.File;

import util.StringUtil;

public final class ArmResetConfirmListener implements DialogInterface.OnClickListener {
    public final ArmResetClickListener owner;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SettingAct settingAct = owner.settings.activity;
        Object obj = AlarmReceiver.lock;
        if (ChizroidLinkProvider.shouldUseProvider(settingAct)) {
            try {
                String str = SdCardManageAct.getPrimaryEvverexDir();
                // Holding AlarmReceiver.lock keeps these deletions from interleaving with other
                // code that synchronizes on the same lock.
                synchronized (AlarmReceiver.lock) {
                    new File(str, "armr1").delete();
                    new File(str, "armr2").delete();
                    new File(str, "armr3").delete();
                }
            } catch (Exception ignored) {
                // Failures on the shared directory are ignored
            }
        }

        String armDir = AlarmReceiver.getArmDir(settingAct);
        StringBuilder builder = StringUtil.startBuilder(armDir);
        String separator = File.separator;
        String path1 = StringUtil.appendAndBuild(builder, separator, "armr1");
        String path2 = armDir + separator + "armr2";
        String path3 = armDir + separator + "armr3";
        File file = new File(path1);
        File file2 = new File(path2);
        File file3 = new File(path3);
        synchronized (AlarmReceiver.lock) {
            // File.delete returns false instead of throwing when a file is absent, so a missing
            // file shows up only as false in the log.
            boolean delete = file.delete();
            AlarmReceiver.logDebug("del:" + file.getAbsolutePath() + ":" + delete);
            boolean delete2 = file2.delete();
            AlarmReceiver.logDebug("del:" + file2.getAbsolutePath() + ":" + delete2);
            boolean delete3 = file3.delete();
            AlarmReceiver.logDebug("del:" + file3.getAbsolutePath() + ":" + delete3);
        }
        // Disabling the preference after the deletions stops a second reset from this screen.
        owner.preference.setEnabled(false);
    }

    public ArmResetConfirmListener(ArmResetClickListener armResetClickListener) {
        owner = armResetClickListener;
    }
}
