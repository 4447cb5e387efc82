package app.evverex.ui;

import android.content.Context;

import com.google.android.gms.internal.auth.l_2;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.AlarmReceiver;

import java.io.File;
import java.io.IOException;

/**
 * The first-fix alarm (settings order 5): while the marker file exists, the sound and the spoken
 * text chosen in settings play for 8 s (10 s with a sound), as the settings' test does.
 */
public final class AlarmFileThread extends Thread {
    public final File file;
    public final Context context;
    public final int kind;
    public final boolean flag;

    public AlarmFileThread(File file, Context context, int kind, boolean flag) {
        this.file = file;
        this.context = context;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        String msg = RecordStorage.isAlarmChannelEnabled(context, 5) ? l_2.K(R.string.sa_firstfix_speech, context, null) : null;
        String sound = RecordStorage.isAlarmEnabled(context, 5) ? RecordStorage.getAlarmSpeech(context, 5) : null;
        if (msg == null && sound == null) return;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return;
        }
        long stopMs = System.currentTimeMillis() + (sound == null ? 8 : 10) * 1000L;
        AlarmReceiver.runAlarmLoop(context, 5, file, stopMs, msg, sound, 1);
    }
}
