/*
 * Background task that imports track backups into local storage while a progress dialog is shown.
 * The caller picks the source by setting isGdriveImport before execution: true reads the Drive
 * backup folder in place, and false unzips sourceFile into a work directory. doInBackground sets
 * the mode fields and calls importFromDir, or hands a Drive-format archive to
 * GoogleDriveSync.importLocalBackup. onPostExecute then uses importSucceeded and importedCount to
 * choose a toast or a confirmation dialog. Dismissing the progress dialog is the cancel signal and
 * is polled between steps.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import app.availability.TaggedHelper;
import app.ui.ViewAdapter;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GDriveImporter;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.SdCardManageAct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GDriveImportTask extends AsyncTask<Void, Void, Void> {
   /**
    * Number of entries found. For a Drive-format archive it holds the result of importLocalBackup,
    * where a negative value means failure.
    */
   public int importedCount;
   /**
    * Progress fraction from 0 to 1, advanced by stepProgress after each source file.
    */
   public float progress;
   public float stepProgress;
   public String workDir;
   public boolean importSucceeded;
   /**
    * True when the archive name ends in .yamatabilog2. onPostExecute then uses the Drive-format
    * result branch.
    */
   public boolean isGdriveFormat;
   public DetachAwareProgressDialog progressDialog;
   public final Activity activity;
   public final File sourceFile;
   /**
    * Kukan mode merges group .dat files entry by entry instead of copying whole files.
    */
   public final boolean isKukanImport;
   /**
    * Set by the caller before execute. It runs only after a Drive-folder import.
    */
   public Runnable onFinished;
   /**
    * Also set by the caller before execute. The default false selects the archive path.
    */
   public boolean isGdriveImport;
   public String progressMessage;
   public final ViewAdapter gdriveLock = new ViewAdapter(16, this);
   public File gdriveLocalDir;
   /**
    * Set by doInBackground. It is true for archive imports, where importFromDir only counts
    * entries and writes nothing to local data or kukan files.
    */
   public boolean isSdCardMode;

   public GDriveImportTask(Activity activity, File sourceFile, boolean isKukanImport) {
      this.activity = activity;
      this.sourceFile = sourceFile;
      this.isKukanImport = isKukanImport;
      // Both lines set static state shared with other classes, so the most recently constructed
      // task decides the context and debug flag.
      crypto.Decipher2.context = activity.getApplicationContext();
      GDriveImporter.debugEnabled = ExternalUtil.isDebuggable(activity);
   }

   @Override
   public final void onPreExecute() {
      super.onPreExecute();
      Activity act = this.activity;
      // The dialog must exist before doInBackground starts, because the background steps poll it
      // for dismissal.
      this.progressDialog = BackupUtils.createProgressDialog(act, act.getString(R.string.gdi_prog_1));
      this.progressDialog.show();
   }

   /**
    * Imports every file in a_workDir. It returns false if the progress dialog was dismissed and
    * true otherwise; I/O errors from listing or copying propagate. Progress runs from 0.3 to 1.0
    * across the files.
    */
   public final boolean importFromDir(String a_workDir) throws IOException {
      Map<Integer, String[]> groupMap = null;
      Map<Long, String[]> existingMeta = null;
      Map<Long, String[]> metaMap = null;
      Map<Integer, String[]> groupRows = null;
      Activity act = this.activity;
      boolean kukan = this.isKukanImport;
      if (kukan) {
         groupMap = KukanAct.loadGroupMap(act);
         existingMeta = RecordStorage.loadMetaMap(act);
         File groupFile = new File(a_workDir, "group.tsv");
         groupRows = TrackExporter.readGroupMap(groupFile);
         GDriveImporter.debugLog("loaded:" + groupFile.getAbsolutePath() + ":" + groupRows.size());
         // When the backup's group.tsv has no rows, groups 0 to 4 get the local default names so
         // each .dat file can still map to a name.
         if (groupRows.isEmpty()) {
            for (int gno = 0; gno < 5; gno++) {
               groupRows.put(gno, new String[]{KukanAct.groupNameFor(act, gno), String.valueOf(gno)});
            }
         }

         File metaFile = new File(a_workDir, "meta.tsv");
         metaMap = RecordStorage.parseMetaFile(metaFile);
         GDriveImporter.debugLog("loaded:" + metaFile.getAbsolutePath() + ":" + metaMap.size());
      }

      float yttrFraction = 0.3f;
      publishProgress(yttrFraction, null);
      this.progress = yttrFraction;

      try {
         File srcDir = new File(a_workDir);
         File[] backupFiles = srcDir.listFiles();
         if (backupFiles != null) {
            // The remaining 0.7 is split equally across the files. For example, 7 files give a
            // step of 0.1 each.
            this.stepProgress = (1.0f - this.progress) / backupFiles.length;
            String ytrPath = RecordStorage.getDataDir(act);
            // A Drive-folder import replaces local data: every plain file in the data directory is
            // deleted before copying, but only when the backup has at least one file.
            if (backupFiles.length > 0 && !this.isSdCardMode && !kukan) {
               File ytrDir = new File(ytrPath);
               File[] ytrFiles = ytrDir.listFiles();
               if (ytrFiles != null) {
                  for (File f : ytrFiles) {
                     if (f.isFile()) {
                        boolean deleted = f.delete();
                        GDriveImporter.debugLog(f.getAbsolutePath() + ":Deleted:" + deleted);
                     }
                  }
               }
            }

            for (File f : backupFiles) {
               String fileName = f.getName();
               if (kukan && fileName.endsWith(".dat")) {
                  // Append the sections of this group file that are not yet in the local metadata
                  try {
                     // The group number is the file name up to its first dot, so 3.dat gives 3. A
                     // name that doesn't parse throws, and the catch below skips the whole file.
                     int gno = Integer.parseInt(fileName.substring(0, fileName.indexOf(".")));
                     GDriveImporter.debugLog("gno=" + gno + ",f=" + f.getAbsolutePath());
                     String[] groupRecord = groupRows.get(gno);
                     String gname = groupRecord[0];
                     GDriveImporter.debugLog(" gname=" + gname);
                     Integer matchedGno = null;

                     // Backup groups are matched to local groups by name, not by number. The first
                     // local group with an equal name wins.
                     for (Map.Entry<Integer, String[]> ent : groupMap.entrySet()) {
                        String[] grec = ent.getValue();
                        if (gname.equals(grec[0])) {
                           matchedGno = ent.getKey();
                           break;
                        }
                     }

                     GDriveImporter.debugLog(" matchedGno:" + matchedGno);
                     List<TrackEntry> metaEntries = RecordStorage.scanKukanFile(f, gno);
                     List<TrackEntry> addObjs = new ArrayList<>();
                     GDriveImporter.debugLog(" kukanSize=" + metaEntries.size());

                     // An entry is new only if its start time in milliseconds is not a key of the
                     // local metadata, so importing the same backup twice adds nothing.
                     for (TrackEntry addObj : metaEntries) {
                        Long key = addObj.startTime.getTime();
                        if (existingMeta.containsKey(key)) {
                           if (GDriveImporter.debugEnabled) {
                              String[] metaRow = metaMap.get(key);
                              String indev = metaRow[0];
                              GDriveImporter.debugLog("Duplicate:" + key + ":" + indev);
                           }
                        } else {
                           addObjs.add(addObj);
                           if (GDriveImporter.debugEnabled) {
                              String[] metaRow = metaMap.get(key);
                              String indev = metaRow[0];
                              GDriveImporter.debugLog("New:" + key + ":" + indev);
                           }
                        }
                     }

                     GDriveImporter.debugLog("appendSize=" + addObjs.size());
                     // The continue also skips the progress step below, so a file with no new
                     // entries does not advance the progress fraction.
                     if (addObjs.isEmpty()) {
                        continue;
                     }
                     this.importedCount += addObjs.size();
                     if (!this.isSdCardMode) {
                        // A backup group with no local namesake is created here, and its new
                        // number becomes the copy target.
                        if (matchedGno == null) {
                           Map<Integer, String[]> ref = groupMap;
                           matchedGno = KukanAct.addGroup(act, ref, null, gname);
                        }

                        for (TrackEntry obj : addObjs) {
                           Long key = obj.startTime.getTime();
                           String[] attrib = metaMap.get(key);
                           attrib = androidx.fragment.app.g_2.B(attrib).A();
                           if (GDriveImporter.debugEnabled) {
                              String t = "attrib=" + Arrays.toString(attrib);
                              GDriveImporter.debugLog(t);
                           }

                           String msg = attrib[0];
                           publishProgress(this.progress, msg);
                           RecordStorage.copyRecords(obj.trackId, f, RecordStorage.getKukanFile(act, matchedGno));
                           // Metadata is saved after every copied entry. If the import stops
                           // part-way, the entries already copied stay recorded and count as
                           // duplicates next time.
                           existingMeta.put(key, attrib);
                           RecordStorage.writeMetaMap(act, existingMeta);
                           if (BackupUtils.isDialogDismissed(this.progressDialog)) {
                              return false;
                           }
                        }
                     }
                  } catch (Exception ee) {
                     GDriveImporter.debugLog(ee.toString());
                  }
               }

               // In a Drive-folder import each file is copied as it is and keeps its modification
               // time.
               if (!this.isSdCardMode && !kukan) {
                  File srcPath = new File(ytrPath, fileName);
                  FileUtil.copyFile(f, srcPath);
                  srcPath.setLastModified(f.lastModified());
               }

               // Outside kukan mode, each .dat file counts as one imported entry.
               if (!kukan && fileName.endsWith(".dat")) {
                  this.importedCount++;
               }

               this.progress += this.stepProgress;
               publishProgress(this.progress, null);
               if (BackupUtils.isDialogDismissed(this.progressDialog)) {
                  return false;
               }
            }
         }
      } finally {
         // This runs even on cancel or exception whenever local data may have changed: the resume
         // tab is reset to 0 and the GPS caches are deleted.
         if (!this.isSdCardMode) {
            RecordStorage.setResumeTabIndex(act, 0);
            GpsCache.deleteAllCaches(act);
         }
      }

      if (BackupUtils.isDialogDismissed(this.progressDialog)) {
         return false;
      }
      publishProgress(1.0f, null);
      return true;
   }

   /**
    * An overload separate from AsyncTask's publishProgress(Void...). It posts a
    * ProgressMessageTask straight to the UI thread, bypassing onProgressUpdate.
    */
   public final void publishProgress(float progress, String message) {
      ProgressMessageTask runner = new ProgressMessageTask(this, message, progress);
      this.activity.runOnUiThread(runner);
   }

   @Override
   public final Void doInBackground(Void... params) {
      Void result;
      Activity act = this.activity;
      // Drive-folder path: imports straight from the backup directory. If that directory doesn't
      // exist, importSucceeded stays false and the failure toast follows.
      if (this.isGdriveImport) {
         this.progressMessage = act.getString(R.string.gdi_prog_3);
         this.isSdCardMode = false;
         File backupRoot = BackupUtils.getBackupFile(act);
         this.workDir = backupRoot.getAbsolutePath();
         File backupCheck = new File(this.workDir);
         if (backupCheck.exists()) {
            publishProgress(0.2f, null);

            try {
               boolean ok = this.importFromDir(this.workDir);
               // False here means the progress dialog was dismissed.
               if (!ok) {
                  GDriveImporter.debugLog("error");
                  return null;
               }
            } catch (Exception e) {
               GDriveImporter.debugLog(e.toString());
               return null;
            }

            this.importSucceeded = true;
         }
      } else {
         this.progressMessage = act.getString(R.string.gdi_prog_2);
         this.isSdCardMode = true;
         // Archive path: the work directory sits inside the directory resolved by SdCardManageAct
         // from the cache path. It is wiped first so files left by an earlier run are not
         // imported.
         this.workDir =
               SdCardManageAct.resolveEvverexDir(act, false, act.getCacheDir().getAbsolutePath())
                     + File.separator
                     + "work";
         FileUtil.deleteRecursive(new File(this.workDir));
         if (!(new File(this.workDir)).exists() && !(new File(this.workDir)).mkdirs()) {
            GDriveImporter.debugLog("mkdir failed:" + this.workDir);
            // Without a work directory nothing can be unzipped. LoadResultRunnable kind 0 reports
            // this on the UI thread, and importSucceeded stays false.
            act.runOnUiThread(new LoadResultRunnable(this, 0));
         } else {
            GDriveImporter.debugLog("start decode process");
            if (BackupUtils.isDialogDismissed(this.progressDialog)) {
               return null;
            }

            publishProgress(0.03f, null);
            File workDir = new File(this.workDir);
            TaggedHelper tagged = new TaggedHelper(16, this);
            // A failed unzip leaves importSucceeded false, so onPostExecute takes the
            // LoadResultRunnable kind 1 branch.
            if (ExternalUtil.unzipFile(this.sourceFile, workDir, tagged)) {
               if (BackupUtils.isDialogDismissed(this.progressDialog)) {
                  return null;
               }

               GDriveImporter.debugLog("start check process");
               publishProgress(0.2f, null);
               this.isGdriveFormat = this.sourceFile.getName().endsWith(".yamatabilog2");

               try {
                  if (this.isGdriveFormat) {
                     GDriveImporter.debugLog("gdrive format");
                     File gduData = act.getDir("gduData", 0);
                     this.gdriveLocalDir = new File(gduData, "localDir");
                     File localDir = new File(this.workDir);
                     // Drive-format archives go to the app-private gduData/localDir instead of
                     // through importFromDir. The method returns at once, because the count and
                     // the success flag are all onPostExecute reads.
                     this.importedCount = GoogleDriveSync.importLocalBackup(localDir, this.gdriveLocalDir, this.gdriveLock);
                     this.importSucceeded = this.importedCount >= 0;
                     return null;
                  }

                  // Other archives keep their track files in the yttrk subfolder.
                  String yttPath = this.workDir + File.separator + "yttrk";
                  boolean check = this.importFromDir(yttPath);
                  if (!check) {
                     GDriveImporter.debugLog("check process error");
                     return null;
                  }
               } catch (Exception e) {
                  GDriveImporter.debugLog(e.toString());
                  return null;
               }

               this.importSucceeded = true;
            }
         }
      }

      result = null;
      return result;
   }

   @Override
   public final void onPostExecute(Void a_void) {
      Activity act = this.activity;
      // Drive-folder result: a short toast, then the caller's onFinished if one was set.
      if (this.isGdriveImport) {
         BackupUtils.dismissSafely(this.progressDialog);
         String msg = act.getString(this.importSucceeded ? R.string.gdi_t_success : R.string.gdi_t_failed);
         Toast.makeText(act, msg, 0).show();
         if (this.onFinished != null) {
            this.onFinished.run();
         }
      } else if (this.isGdriveFormat) {
         BackupUtils.dismissSafely(this.progressDialog);
         // On failure, both the work directory and the local Drive copy are deleted and the
         // activity is closed.
         if (!this.importSucceeded) {
            Toast.makeText(act, R.string.gdi_t_failed, 0).show();
            FileUtil.deleteRecursive(new File(this.workDir));
            FileUtil.deleteRecursive(this.gdriveLocalDir);
            act.finish();
         } else {
            // On success the user confirms the import. OK and Cancel map to
            // ImportDialogClickListener kinds 1 and 0.
            new AlertDialog.Builder(act)
                  .setTitle(R.string.gdi_load_dt)
                  .setMessage(act.getString(R.string.gdi_load_dm3, this.importedCount))
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setPositiveButton(R.string.dialog_ok, new ImportDialogClickListener(this, 1))
                  .setNegativeButton(R.string.dialog_cancel, new ImportDialogClickListener(this, 0))
                  .show();
         }
      } else if (this.importSucceeded && this.importedCount > 0) {
         // Reached for archives that are not Drive format and have at least one entry; kukan
         // imports use their own message. OK and Cancel map to kinds 2 and 3.
         String msgIn =
               this.isKukanImport
                     ? act.getString(R.string.gdi_load_dm2, this.importedCount)
                     : act.getString(R.string.gdi_load_dm, this.importedCount);
         AlertDialog.Builder ad = new AlertDialog.Builder(act);
         ad.setTitle(R.string.gdi_load_dt);
         ad.setMessage(msgIn);
         ad.setIcon(android.R.drawable.ic_dialog_alert);
         ad.setPositiveButton(R.string.dialog_ok, new ImportDialogClickListener(this, 2));
         ad.setNegativeButton(R.string.dialog_cancel, new ImportDialogClickListener(this, 3));
         ad.show();
      } else {
         // Covers both failure and zero entries. onPostExecute already runs on the UI thread, so
         // runOnUiThread runs the runnable immediately.
         act.runOnUiThread(new LoadResultRunnable(this, 1));
      }
   }
}
