/*
 * Background task that copies the app's track data files in one of two modes fixed at
 * construction. Backup mode copies them into backupDir with no dialog or UI posts, and on
 * completion deletes altDir if it succeeded or backupDir if not. Export mode copies them into a
 * temporary workout/yttrk directory and zips them into a time-stamped .yamatabilog archive. It
 * then deletes the temporary directory and shows a dialog with the archive size and path, or a
 * toast on failure. Export progress moves from 0.05 to 0.8 while copying, to 0.99 while zipping,
 * then to 1.0; backupDir and altDir are not assigned in this class.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import util.StringUtil;

import app.availability.TaggedHelper;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.SdCardManageAct;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public final class WorkoutExportTask extends AsyncTask {

    public static final int ZERO_INT = 0;
    public final Context context;
    public final boolean backupMode;
    /**
     * Fraction shown by the dialog, from 0 to 1; advanced by stepSize after each copied file.
     */
    public float progressValue;
    /**
     * Share of the current range per item: with 15 files in the data directory, copying gets (0.8
     * - 0.05) / 15 = 0.05 each. It divides by all files listed, not only those copied, so progress
     * can stay below 0.8 until the jump to 0.8.
     */
    public float stepSize;
    public DetachAwareProgressDialog progressDialog;
    public boolean succeeded;
    public File altDir;
    public File backupDir;
    public File zipFile;

    /**
     * Export mode needs an Activity because its dialogs and UI-thread posts cast context to
     * Activity; backup mode accepts any Context.
     */
    public WorkoutExportTask(Context context, boolean backupMode) {
        this.context = context;
        if (!backupMode && !(context instanceof Activity)) {
            throw new IllegalArgumentException("context not Activity");
        } else {
            this.backupMode = backupMode;
        }
    }

    // Removes workout archives older than two hours from every known workout directory
    public static void deleteOldWorkouts(Context context) {
        StringBuilder builder = new StringBuilder().append(ExternalUtil.getExportDir(context));
        String separator = File.separator;
        String exportWorkoutDir = StringUtil.appendAndBuild(builder, separator, "workout");
        String evverexWorkoutDir = SdCardManageAct.getEvverexDirPath(context) + separator + "workout";
        String cacheWorkoutDir = new File(context.getCacheDir(), "workout").getAbsolutePath();
        File cacheDir = context.getCacheDir();
        File externalFilesDir = context.getExternalFilesDir(null);
        // Falls back to the cache directory when external files storage is unavailable.
        File baseDir = externalFilesDir != null ? externalFilesDir : cacheDir;
        String externalWorkoutDir = new File(baseDir, "workout").getAbsolutePath();
        long threshold = System.currentTimeMillis() - 7200000L;
        String[] dirs = {exportWorkoutDir, evverexWorkoutDir, cacheWorkoutDir, externalWorkoutDir};

        for (int i = 0; i < 4; i++) {
            // listFiles returns null for a missing or unreadable directory, which is then skipped.
            File[] files = new File(dirs[i]).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only archives strictly older than the threshold are removed; a failed delete
                    // is logged and the scan goes on.
                    if (file.getName().endsWith(".yamatabilog") && file.lastModified() < threshold) {
                        FileUtil.logDebug((!file.delete() ? new StringBuilder("Not deleted:") : new StringBuilder("Deleted:"))
                                .append(file.getAbsolutePath()).toString());
                    }
                }
            }
        }
    }

    public final void setStepProgress(float progress) {
        // In backup mode the dialog is null, so no update is posted and context is never cast to
        // Activity.
        if (this.progressDialog != null) {
            ((Activity) this.context).runOnUiThread(new ProgressMessageRunnable(this, progress, 1));
        }

    }

    @Override
    public final Object doInBackground(Object[] params) {
        Void[] args = (Void[])params;
        boolean isBackup = this.backupMode;
        Context context = this.context;

        try {
            int i = 0;
            String workDir;
            String zipBaseDir;
            if (isBackup) {
                FileUtil.logDebug("backupDir=" + this.backupDir);
                // Emptied first so files from an earlier backup do not remain; no archive is built
                // in this mode, so zipBaseDir stays null.
                FileUtil.deleteRecursive(this.backupDir);
                workDir = this.backupDir.getAbsolutePath();
                zipBaseDir = null;
            } else {
                String relPath = SdCardManageAct.appDataRelPath;
                String evverexDirPath = SdCardManageAct.resolveEvverexDir(context, false, context.getCacheDir().getAbsolutePath());
                String separator = File.separator;
                zipBaseDir = evverexDirPath + separator + "workout";
                // Old archives are cleared before each export.
                deleteOldWorkouts(context);
                workDir = zipBaseDir + separator + "yttrk";
            }

            // When the directory neither exists nor can be created, copying is skipped and
            // succeeded stays false; only export mode posts a runnable to the UI thread.
            if (!new File(workDir).exists() && !new File(workDir).mkdirs()) {
                FileUtil.logDebug("mkdir failed:" + workDir);
                if (!isBackup) {
                    ((Activity) context).runOnUiThread(new androidx.activity.e_2(29, this));
                }
            } else {
                this.setStepProgress(0.05F);
                this.progressValue = 0.05F;
                ArrayList copied = new ArrayList();
                String dataDir = RecordStorage.getDataDir(context);
                File[] files = new File(dataDir).listFiles();
                if (files != null) {
                    this.stepSize = (0.8F - this.progressValue) / files.length;
                    for (; i < files.length; i++) {
                        String name = files[i].getName();
                        HashSet excluded = FileUtil.excludedExtensions;
                        // Only .dat files, meta.tsv and group.tsv are copied; any other file still
                        // counts in stepSize.
                        if (name.endsWith(".dat") || "meta.tsv".equals(name) || "group.tsv".equals(name)) {
                            File target = new File(workDir, name);
                            File source = files[i];
                            FileUtil.copyFile(source, target);
                            // Keeps the source modification time on the copy.
                            target.setLastModified(source.lastModified());
                            copied.add(target);
                            this.setStepProgress(this.progressValue += this.stepSize);
                        }
                        // In export mode, dismissing the dialog stops copying; succeeded stays
                        // false, so onPostExecute shows the failure toast.
                        if (!isBackup && BackupUtils.isDialogDismissed(this.progressDialog)) {
                            return null;
                        }
                    }
                }

                this.setStepProgress(0.8F);
                this.progressValue = 0.8F;
                if (!isBackup) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                    File cacheDir = context.getCacheDir();
                    File externalFilesDir = context.getExternalFilesDir(null);
                    File workoutDir = new File(SdCardManageAct.resolveEvverexDir(context, true,
                            (externalFilesDir != null ? externalFilesDir : cacheDir).getAbsolutePath()), "workout");
                    if (!workoutDir.exists()) {
                        workoutDir.mkdirs();
                    }
                    // Named from the current time down to the second with the pattern
                    // yyyy-MM-dd_HHmmss.
                    this.zipFile = new File(workoutDir, format.format(new Date()) + ".yamatabilog");
                    File[] zipEntries = (File[]) copied.toArray(new File[copied.size()]);
                    // Zipping gets the range 0.8 to 0.99 split over the copied files: 19 files
                    // give 0.01 each.
                    this.stepSize = (0.99F - this.progressValue) / zipEntries.length;
                    ExternalUtil.zipFiles(this.zipFile, zipBaseDir, zipEntries, false, false, new TaggedHelper(15, this));
                    this.setStepProgress(0.99F);
                    // The temporary copies are removed once the archive is written.
                    FileUtil.deleteRecursive(new File(workDir));
                    FileUtil.logDebug("zipF:" + this.zipFile.getAbsolutePath() + ",delR:" + workDir);
                }

                // In export mode a dismissal during zipping still counts as cancelled, so
                // succeeded stays false.
                if (isBackup || !BackupUtils.isDialogDismissed(this.progressDialog)) {
                    this.setStepProgress(1.0F);
                    this.succeeded = true;
                }
            }
        }
        catch (IOException e) {
            // Backup and export alike only log an I/O failure and leave
            // succeeded false.
            FileUtil.logDebug(e.toString());
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        Void unused = (Void)result;
        BackupUtils.dismissSafely(this.progressDialog);
        // On success altDir is deleted, otherwise backupDir.
        if(this.backupMode) {
            FileUtil.logDebug("success=" + this.succeeded);
            if(this.succeeded) {
                FileUtil.deleteRecursive(this.altDir);
                FileUtil.logDebug("delR:" + this.altDir);
            } else {
                FileUtil.deleteRecursive(this.backupDir);
                FileUtil.logDebug("delR:" + this.backupDir);
            }
        } else {
            boolean succeeded = this.succeeded;
            Context context = this.context;
            if(succeeded) {
                // Size text from whole kilobytes: 3,500,000 bytes is 3417 KB and 3 MB, shown as
                // 3MB; 800,000 bytes is 781 KB, shown as 781KB; anything under 1024 bytes is shown
                // as 1KB.
                long length = this.zipFile.length();
                HashSet excluded = FileUtil.excludedExtensions;
                long sizeKb = length / 1024L;
                int kb = (int)sizeKb;
                int mb = (int)(sizeKb / 1024L);
                String s = mb >= 1 ? mb + "MB" : kb >= 1 ? kb + "KB" : "1KB";

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.fu_gdexport2_dt);
                builder.setMessage(context.getString(R.string.fu_gdexport2_dm, s, this.zipFile.getAbsolutePath()));
                builder.setIcon(android.R.drawable.ic_menu_upload);
                builder.setPositiveButton(R.string.dialog_ok, new androidx.preference.g_2(1, this));
                builder.setNegativeButton(R.string.dialog_cancel, new ClickHandler(25));
                builder.show();
            } else if(context != null) {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(context, R.string.fu_t_gdexp_failed, 1).show();
            }
        }
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        // Backup mode runs without a dialog, which setStepProgress and the abort checks rely on.
        if(this.backupMode) {
            this.progressDialog = null;
        } else {
            Context context = this.context;
            DetachAwareProgressDialog dialog = BackupUtils.createProgressDialog((Activity)context, context.getString(R.string.fu_prog_1));
            this.progressDialog = dialog;
            dialog.show();
        }
    }
}
