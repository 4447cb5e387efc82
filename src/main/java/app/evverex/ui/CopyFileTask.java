/*
 * Copies a directory tree on a background thread while a progress dialog is shown. onPreExecute
 * creates and shows the dialog, doInBackground counts the files and walks the tree recursively,
 * posting progress to the UI thread every tenth file. onPostExecute dismisses the dialog and
 * reports either success or the file being copied when it stopped. Dismissing the dialog ends the
 * copy: the recursion checks it at every directory and throws, and doInBackground catches that and
 * leaves finished false.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import util.StringUtil;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCopyKitkatAct;

import java.io.File;
import java.io.IOException;

public final class CopyFileTask extends AsyncTask<Void, Integer, Void> {
    public final Activity activity;
    public final File source, destination;
    public int fileCount, doneCount;
    /**
     * progressStep is one file's share of the total, so progress climbs from 0 toward 1 as files
     * are copied.
     */
    public float progress, progressStep;
    public boolean finished;
    /**
     * This holds the last file started, so a failure message can name it.
     */
    public File currentFile;
    public DetachAwareProgressDialog progressDialog;

    public CopyFileTask(Activity a, File src, File dst) {
        activity = a;
        source = src;
        destination = dst;
    }

    public final void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // Abort the copy once the progress dialog is gone
        if (progressDialog == null || (!progressDialog.isShowing())) {
            throw new IllegalStateException("BREAK");
        }
        if (!sourceLocation.exists() || (!sourceLocation.isDirectory())) {
            return;
        }
        // Creates the target directory and any missing parents before its entries are copied.
        targetLocation.mkdirs();
        File[] filea = sourceLocation.listFiles();
        if (filea == null) {
            return;
        }
        for (int i = 0; filea.length > i; i++) {
            if (filea[i].isDirectory()) {
                File so1 = new File(sourceLocation.toString(), filea[i].getName());
                File ta1 = new File(targetLocation.toString(), filea[i].getName());
                copyDirectory(so1, ta1);
            } else {
                File so1 = new File(sourceLocation.toString(), filea[i].getName());
                File ta1 = new File(targetLocation.toString(), filea[i].getName());
                if (MainAct.debug || SdCopyKitkatAct.IS_IN_DEBUG) FileUtil.logDebug("copyFile:" + so1.getAbsolutePath() + " -> " + ta1.getAbsolutePath());
                currentFile = so1;
                FileUtil.copyFile(so1, ta1);
                // Gives the copy the same modification time as its source.
                ta1.setLastModified(so1.lastModified());
                doneCount++;
                progress += progressStep;
                // Progress is posted only every tenth file, after files 10, 20, 30 and so on,
                // which limits work on the UI thread.
                if (doneCount % 10 == 0) {
                    activity.runOnUiThread(new ProgressMessageRunnable(this, progress, 0));
                }
            }
        }
    }

    public final Void doInBackground(Void... paramVarArgs) {
        fileCount = FileUtil.countFiles(source, 0);
        doneCount = 0;
        // With 4 files the step is 0.25. With zero files the float step is infinite, but no file
        // is copied, so progress is never advanced.
        progressStep = 1f / fileCount;
        progress = 0f;
        FileUtil.logDebug("Copy start allCnt=" + fileCount);
        try {
            copyDirectory(source, destination);
            FileUtil.logDebug("Copy finished.");
            // finished is set only when the whole walk returns normally; the abort exception and
            // I/O errors both leave it false.
            finished = true;
        } catch (Exception e) {
            FileUtil.logDebug("Copy failed: " + (currentFile != null ? currentFile.getAbsolutePath() : null));
            FileUtil.logDebug(e.toString());
        }
        return null;
    }

    public final void onPreExecute() {
        super.onPreExecute();
        progressDialog = BackupUtils.createProgressDialog(activity, activity.getString(R.string.fu_copystart));
        progressDialog.show();
    }

    public final void onPostExecute(Void result) {
        if (progressDialog != null) progressDialog.dismiss();
        if (finished) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setMessage(activity.getString(R.string.fu_copyfinish));
            builder.setPositiveButton(R.string.dialog_ok, new ClickHandler(24));
            builder.show();
        } else {
            String msg = activity.getString(R.string.fu_copyerror);
            // The path of the file being copied is added on a new line when there is one.
            if (currentFile != null) msg = StringUtil.concat(msg, "\n").append(currentFile.getAbsolutePath()).toString();
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }
}
