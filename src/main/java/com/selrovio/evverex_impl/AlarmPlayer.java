package com.selrovio.evverex_impl;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

/** Plays an alarm's ringtone as a preview through the list screen's MediaPlayer (released in onPause). */
final class AlarmPlayer {
    final ArrivalAlarmListAct activity;

    AlarmPlayer(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    void play(String uri) {
        ArrivalAlarmListAct a = activity;
        if (a.mediaPlayer != null) {
            a.mediaPlayer.stop();
            a.mediaPlayer.release();
            a.mediaPlayer = null;
        }
        if (TextUtils.isEmpty(uri)) return;
        a.mediaPlayer = MediaPlayer.create(a, Uri.parse(uri));
        if (a.mediaPlayer != null) a.mediaPlayer.start();
    }
}
