/*
 * Startup worker thread that deletes unused caches and old thumbnails when run flag 1 is not set,
 * then calls showGarbageDeleteDialog with the refresh flag.
 */
package app.evverex.ui;

import android.app.Activity;

import com.selrovio.evverex_impl.MainAct;

public final class StartupTask extends Thread {
    public final boolean refresh;
    public final Activity activity;

    public StartupTask(Activity ctx, boolean b) {
        this.activity = ctx;
        this.refresh = b;
    }

    @Override
    public void run() {
        Activity ctx = activity;
        try {
            if (!RecordStorage.isRunFlag1Set(ctx)) {
                GpsCache.deleteUnusedCaches(ctx);
                GpsCache.deleteOldThumbs(ctx);
            }
            FileUtil.showGarbageDeleteDialog(ctx, refresh);
        } catch (Exception e) {
            // Failures are ignored unless MainAct.debug is set, and a failing cache step also
            // skips the dialog call.
            if (MainAct.debug) {
                throw new RuntimeException(e);
            }
        }
    }
}
