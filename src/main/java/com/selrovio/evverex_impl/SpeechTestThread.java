/*
 * Background thread started by ArmTestClickListener that plays one alarm test for its testType. It
 * sets a message only when that type's alarm channel is enabled and a speech only when its alarm
 * is enabled. It then derives a stop time or loop count and hands everything with targetFile to
 * AlarmReceiver.runAlarmLoop.
 */
package com.selrovio.evverex_impl;

import com.google.android.gms.internal.auth.l_2;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;

import java.io.File;

// SpeechTestThread — builds the test message for the alarm type and plays the alarm.
public final class SpeechTestThread extends Thread {
    public final ArmTestClickListener armTest;
    public SpeechTestThread(ArmTestClickListener armTest) { this.armTest = armTest; }
    @Override public final void run() {
        // メッセージ表示
        String msg = null;
        int textId = 0;
        // Types 3 and 4 set msg directly with a fixed argument; 0, 1, 5 and any other value only
        // choose a string id, used below.
        int mode = armTest.testType;
        if (mode == 0) { textId = R.string.sa_arm_speechtest; }
        else if (mode == 1) { textId = R.string.ar_notify_route; }
        else if (mode == 3) {
            msg = RecordStorage.isAlarmChannelEnabled(armTest.owner.activity, mode) ?
                    l_2.K(R.string.ar_notify_speech_alt, armTest.owner.activity, "1100") : null;
        }
        else if (mode == 4) {
            msg = RecordStorage.isAlarmChannelEnabled(armTest.owner.activity, mode) ?
                    l_2.K(R.string.ar_notify_battery, armTest.owner.activity, "30") : null;
        }
        else if (mode == 5) { textId = R.string.sa_firstfix_speech; }
        else { textId = R.string.rs_abn_abnormal; }

        // textId stays 0 for types 3 and 4, so their msg is not replaced here.
        if (textId != 0 && RecordStorage.isAlarmChannelEnabled(armTest.owner.activity, armTest.testType)) {
            msg = l_2.K(textId, armTest.owner.activity, null);
        }

        // 音再生
        String speech = null;
        if (RecordStorage.isAlarmEnabled(armTest.owner.activity, armTest.testType)) {
            speech = RecordStorage.getAlarmSpeech(armTest.owner.activity, armTest.testType);
        }
        int loop = 1;
        long stopMs = 0;
        File file = armTest.targetFile;
        // Type 5 runs by time: 8 seconds without speech and 10 with it, e.g. stopMs is now plus
        // 10000 when a speech is set; other types keep stopMs at 0 and use the stored loop count.
        if (armTest.testType == 5) {
            int sec = (speech == null) ? 8 : 10;
            stopMs = System.currentTimeMillis() + sec * 1000;
        } else {
            loop = RecordStorage.getAlarmLoopCount(armTest.owner.activity, armTest.testType);
        }
        AlarmReceiver.runAlarmLoop(armTest.owner.activity, armTest.testType, file, stopMs, msg, speech, loop);
    }
}
