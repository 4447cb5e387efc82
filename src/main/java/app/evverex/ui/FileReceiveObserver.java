/*
 * Watches one fixed file, freceive.tsv in the app's private tmp directory, and treats its
 * disappearance as the sign that receiving has finished. The constructor records whether the file
 * existed. If it did not, run stops at once without posting. Otherwise run checks every second and
 * posts onReceived to the handler exactly once, when the file is gone.
 */
package app.evverex.ui;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import util.StringUtil;

/**
 * Checks once a second whether the receive file still exists and posts the callback once it is gone.
 */
public final class FileReceiveObserver extends Thread {

    public static final int INITIAL_STATE = 0;
    /**
     * Volatile so another thread can set it to end the loop; the loop sees the change within about
     * a second.
     */
    public volatile boolean stopped;
    public final Handler handler;
    public final Runnable onReceived;
    public final String filePath;
    public final boolean existedAtStart;

    public FileReceiveObserver(Context ctx, Handler handler, Runnable onReceived) {
        this.handler = handler;
        this.onReceived = onReceived;
        this.filePath = getReceiveFilePath(ctx);
        this.existedAtStart = new File(filePath).exists();
    }

    public static String getReceiveFilePath(Context context) {
        File tmpDir = context.getDir("tmp", Context.MODE_PRIVATE);
        return StringUtil.join(new StringBuilder(tmpDir.getAbsolutePath()), File.separator, "freceive.tsv");
    }

    @Override
    public void run() {
        GpsCache.logKukanWorker("FirstRecieveObserver start");
        if (!existedAtStart) { GpsCache.logKukanWorker("Not exist at start"); stopped = true; }
        while (!stopped) {
            if (!new File(filePath).exists()) {
                stopped = true;
                handler.post(onReceived);
            }
            if (!stopped) {
                try { Thread.sleep(1000L); } catch (InterruptedException e) { }
            }
        }
        GpsCache.logKukanWorker("FirstRecieveObserver stop");
    }

}
