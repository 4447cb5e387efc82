/*
 * Runs the recursive copy on its own thread and always posts the outcome to the UI thread; ok is
 * true only when the whole tree was copied without an exception.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

/** Copies the data folder oldPath into newPath, then reports through UiTaskRunnable kind 5. */
public final class CopyTask extends Thread {
    public final String oldPath;
    public final String newPath;
    public final Activity context;
    public final ProgressDialog progressDialog;

    public CopyTask(String oldPath, String newPath, Activity context, ProgressDialog progressDialog) {
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            copyDir(new File(oldPath), new File(newPath));
            ok = true;
        } catch (RuntimeException | java.io.IOException e) {
            FileUtil.logDebug(e.toString());
        } finally {
            // In finally, so the UI hears back even when the copy failed.
            context.runOnUiThread(new UiTaskRunnable(this, ok, 5));
        }
    }

    private static void copyDir(File from, File to) throws java.io.IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        // listFiles gives null when from is not a readable directory; the empty target folder made
        // by mkdirs is still left behind.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) copyDir(f, new File(to, f.getName()));
            else FileUtil.copyFile(f, new File(to, f.getName()));
        }
    }
}
