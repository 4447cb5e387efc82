/*
 * Runs one of three Drive restore jobs off the UI thread, chosen by mode, and hands each result
 * back through MainAct.runOnUiThread. Mode 0 scans the app folder on Drive. It merges index lines
 * from the init folder and timestamped data files from the other folders into one time-keyed map,
 * drops entries already stored locally, and passes the rest, newest first, to
 * RestoreDialogRunnable. Mode 1 lists restore choices and reports whether that worked. Any other
 * mode shows the choices and then clears GoogleDriveBackupService.syncInProgress.
 */
package app.evverex.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import app.availability.TaggedHelper;
import app.ui.ViewAdapter;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;
import tasks.DispatchTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class DriveRestoreThread
        extends Thread {
    public final int mode;
    public final GoogleDriveSync backup;
    public final MainAct mainAct;
    /**
     * Held as a ProgressDialog but always set from a DetachAwareProgressDialog, which is why run
     * can cast it back for the posted runnables.
     */
    public final ProgressDialog progress;

    public DriveRestoreThread(
            GoogleDriveSync backup,
            MainAct mainAct,
            DetachAwareProgressDialog progress,
            int mode) {
        this.mode = mode;
        this.backup = backup;
        this.mainAct = mainAct;
        this.progress = progress;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        ProgressDialog progressDialog = this.progress;
        GoogleDriveSync googleDriveSync = this.backup;
        MainAct mainAct = this.mainAct;
        switch (this.mode) {
            case 0: {
                ViewAdapter progressCallback = new ViewAdapter(17, this);
                // hasRemoteBackup is three-valued: null gives a FALSE result and does nothing
                // else, FALSE also posts ActionRunnable mode 2 to the UI, and TRUE starts the
                // scan.
                Boolean hasRemoteBackup = googleDriveSync.hasRemoteBackup();
                Boolean result;
                if (hasRemoteBackup == null) {
                    result = Boolean.FALSE;
                } else if (!hasRemoteBackup) {
                    mainAct.runOnUiThread(new ActionRunnable(mainAct, 2));
                    result = Boolean.FALSE;
                } else {
                    Drive driveService = googleDriveSync.newDriveService();
                    Context context = googleDriveSync.context;
                    // The restore directory is emptied first, so files from an earlier run never
                    // mix with this one. The single dl file is reused for every index file and is
                    // deleted in the finally block.
                    File restoreDir = new File(context.getDir("gduData", Context.MODE_PRIVATE), "restoreTrack");
                    FileUtil.clearDirectory(restoreDir);
                    File downloadFile = new File(restoreDir, "dl");
                    // Keyed by timestamp in ascending order. A later put with the same time
                    // replaces the earlier value, so when a data file and an index line share a
                    // time, only the one put last survives.
                    TreeMap<Long, String[]> treeMap = new TreeMap<>();
                    try {
                        String initFolderId = null;
                        boolean cancelled = false;
                        String folderQuery = "'" + googleDriveSync.appFolderId + "' in parents and mimeType ='application/vnd.google-apps.folder' and trashed=false";
                        GoogleDriveSync.logDebug("dq=" + folderQuery);
                        FileList fileList = driveService.files().list().setQ(folderQuery).execute();
                        if (!GoogleDriveSync.isEmptyList(fileList)) {
                            folderLoop:
                            for (com.google.api.services.drive.model.File folder : fileList.getFiles()) {
                                if ("init".equals(folder.getName())) {
                                    initFolderId = folder.getId();
                                    // If several folders are named init, the last one wins; if
                                    // none is, initFolderId stays null when handed to
                                    // RestoreDialogRunnable.
                                    FileList indexList = driveService.files().list().setQ("'" + initFolderId + "' in parents and mimeType!='application/vnd.google-apps.folder' and name contains '.idx' and trashed=false").execute();
                                    if (!GoogleDriveSync.isEmptyList(indexList)) {
                                        for (com.google.api.services.drive.model.File indexFile : indexList.getFiles()) {
                                            // Cancellation is checked before each index download
                                            // and leaves both loops through the label.
                                            if (GoogleDriveSync.cancelled) {
                                                cancelled = true;
                                                break folderLoop;
                                            }
                                            if (googleDriveSync.downloadFile(driveService, indexFile.getId(), downloadFile)) {
                                                for (String line : TextUtils.split(FileUtil.readFileText(downloadFile), "\n")) {
                                                    try {
                                                        String[] split = TextUtils.split(line, "\t");
                                                        // A line such as 1700, a and b, separated by tabs,
                                                        // becomes key 1700 with the value 1700, the index
                                                        // file name without .idx, a, b. A line with fewer
                                                        // than three fields or a non-numeric first field
                                                        // throws and is skipped.
                                                        treeMap.put(Long.parseLong(split[0]), new String[]{split[0], indexFile.getName().replace(".idx", ""), split[1], split[2]});
                                                    } catch (Exception e) {
                                                        // malformed index lines are skipped
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    String dataQuery = "'" + folder.getId() + "' in parents and mimeType!='application/vnd.google-apps.folder' and name contains '.dat.z' and trashed=false";
                                    GoogleDriveSync.logDebug("q=" + dataQuery);
                                    FileList dataList = driveService.files().list().setQ(dataQuery).execute();
                                    if (!GoogleDriveSync.isEmptyList(dataList)) {
                                        for (com.google.api.services.drive.model.File dataFile : dataList.getFiles()) {
                                            try {
                                                String name = dataFile.getName();
                                                // The timestamp is the text from character 9 up to
                                                // the first dot, so for abcdefghi1700.dat.z it is
                                                // 1700. A name that is too short, whose first dot
                                                // comes before position 9, or that has non-digits
                                                // there throws and is skipped.
                                                long time = Long.parseLong(name.substring(9, name.indexOf(".")));
                                                // Data values have two fields, the time text and the
                                                // Drive file id, so their length sets them apart
                                                // from the four-field index values.
                                                treeMap.put(time, new String[]{String.valueOf(time), dataFile.getId()});
                                            } catch (Exception e2) {
                                                // files without a timestamp in their name are skipped
                                            }
                                        }
                                    }
                                    // In data folders, cancellation is checked only after a whole
                                    // folder has been listed, and this plain break leaves the
                                    // folder loop.
                                    if (GoogleDriveSync.cancelled) {
                                        cancelled = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (cancelled) {
                            progressCallback.onCleared();
                        } else {
                            // size is taken before local tracks are removed, so it counts
                            // everything found on Drive.
                            int size = treeMap.size();
                            LinkedHashMap loadMetaMap = RecordStorage.loadMetaMap(context);
                            Iterator savedIterator = loadMetaMap.entrySet().iterator();
                            // tracks already stored locally are not offered for restore
                            while (savedIterator.hasNext()) {
                                treeMap.remove(((Map.Entry) savedIterator.next()).getKey());
                            }
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String[] labels = new String[treeMap.size()];
                            ArrayList<String[]> entries = new ArrayList<>();
                            // Labels are filled from the back while the map is walked in ascending
                            // order, and each entry is inserted at the front of entries. Both
                            // therefore end up newest first with matching indexes: keys 100, 200
                            // and 300 give labels and entries in the order 300, 200, 100.
                            int index = treeMap.size();
                            for (Map.Entry<Long, String[]> entry : treeMap.entrySet()) {
                                index--;
                                labels[index] = simpleDateFormat.format(new Date(entry.getKey().longValue()));
                                entries.add(0, entry.getValue());
                            }
                            mainAct.runOnUiThread(new RestoreDialogRunnable(googleDriveSync, mainAct, (DetachAwareProgressDialog) progressDialog, treeMap, size, labels, progressCallback, restoreDir, entries, driveService, initFolderId, simpleDateFormat, loadMetaMap));
                        }
                        // null, not TRUE, is the result both after a cancel and after the dialog
                        // is posted. FALSE means no backup was found or an IOException occurred.
                        result = null;
                    } catch (IOException e3) {
                        GoogleDriveSync.logError(e3);
                        result = Boolean.FALSE;
                    } finally {
                        downloadFile.delete();
                    }
                }
                // Queued after any RestoreDialogRunnable, so on the UI thread it runs after that
                // dialog's runnable.
                mainAct.runOnUiThread(new DispatchTask(8, this, result));
                break;
            }
            case 1: {
                boolean listRestoreChoices;
                try {
                    ViewAdapter progressCallback2 = new ViewAdapter(18, this);
                    listRestoreChoices = googleDriveSync.listRestoreChoices(mainAct, (DetachAwareProgressDialog) progressDialog, progressCallback2);
                } catch (Throwable th) {
                    // The UI still gets a false result when listing throws, and the Throwable is
                    // then rethrown.
                    mainAct.runOnUiThread(new UiTaskRunnable(this, false, 1));
                    throw th;
                }
                mainAct.runOnUiThread(new UiTaskRunnable(this, listRestoreChoices, 1));
                break;
            }
            default: {
                try {
                    googleDriveSync.showRestoreChoices(mainAct, new TaggedHelper(18, this));
                    // Posted only when showRestoreChoices returns normally. RefreshAction mode 1
                    // and the clearing of syncInProgress happen in every case, even when showing
                    // throws.
                    mainAct.runOnUiThread(new RefreshAction(this, 0));
                } finally {
                    mainAct.runOnUiThread(new RefreshAction(this, 1));
                    GoogleDriveBackupService.syncInProgress = false;
                }
                break;
            }
        }
    }
}
