/*
 * Runs one of several background jobs chosen by mode, and each branch casts owner and arg to the
 * types that mode expects. The first constructor serves modes 0 to 3. The second fills only
 * context and intent, so it suits only the default branch. Modes 1 and 2 do their clean-up or UI
 * report in a finally block, and restoreTracks does the download, unzip and append work for mode
 * 2.
 */
package app.evverex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.availability.TaggedHelper;

import com.google.api.services.drive.Drive;
import com.selrovio.evverex_impl.GoogleDriveBackupService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Background work started from a dialog button. Mode 0 posts the track to the flash app (tweet),
 * 1 lists the Drive backups to restore from, 2 restores the tracks picked in the Drive restore
 * list, 3 sends the pending KMI changes again and restarts the track list, 5 starts a service.
 */
public final class ProgressHolder extends Thread {
    public final int mode;
    public final Object owner;
    public final Object caller;
    public final Object listener;
    public final Object arg;
    public final Dialog progressDialog;
    public final Context context;
    public final Intent intent;

    public ProgressHolder(int mode, Object owner, Object arg) {
        this.mode = mode;
        this.owner = owner;
        this.caller = owner;
        this.listener = owner;
        this.arg = arg;
        this.progressDialog = arg instanceof Dialog ? (Dialog) arg : null;
        this.context = null;
        this.intent = null;
    }

    /**
     * Used for starting a service: owner, arg and the dialog stay null, and the boolean is never
     * read.
     */
    public ProgressHolder(Context context, Intent intent, int mode, boolean unused) {
        this.mode = mode;
        this.owner = null;
        this.caller = null;
        this.listener = null;
        this.arg = null;
        this.progressDialog = null;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ShareClickListener l = (ShareClickListener) owner;
                ExternalUtil.syncTrackRecords(l.activity, (Handler) arg, "re", l.startDistance, l.endDistance);
                break;
            }
            case 1: {
                try {
                    ((GoogleDriveSync) arg).showRestoreChoices(((GoogleDriveBackupClickListener) owner).mainAct, new TaggedHelper(17, this));
                } finally {
                    // Cleared even when listing the choices throws, so this branch never leaves
                    // the flag set.
                    GoogleDriveBackupService.syncInProgress = false;
                }
                break;
            }
            case 2: {
                boolean ok = false;
                RestoreDialogRunnable r = (RestoreDialogRunnable) ((DialogClickListener4) owner).target;
                try {
                    ok = restoreTracks(r, (Set) ((DialogClickListener4) owner).arg);
                } finally {
                    // Posted from finally, so the UI gets kind 3 with ok false even when
                    // restoreTracks throws.
                    r.activity.runOnUiThread(new UiTaskRunnable(this, ok, 3));
                }
                break;
            }
            case 3: {
                UiTask t = (UiTask) owner;
                com.google.android.gms.internal.auth.m_2.h0(((DeferredTask) t.target).activity, (java.util.List) arg);
                ((DeferredTask) t.target).activity.runOnUiThread(new UiTask(9, this));
                break;
            }
            default:
                // Any mode other than 0 to 3 lands here; it needs the second constructor, the only
                // one that sets context and intent.
                context.startService(intent);
        }
    }

    /**
     * Each picked entry is {start time, file id} of a one-track archive, or {start time, index
     * name, ...} of a track inside the init archive "<index name>.dat.z". The track is appended to
     * group 0 and gets its name-map values from the backup's meta.tsv.
     */
    public static boolean restoreTracks(RestoreDialogRunnable r, Set picked) {
        GoogleDriveSync sync = r.restoreCallback;
        Drive svc = r.driveService;
        Context con = r.activity;
        File dlDir = new File(con.getDir("gduData", Context.MODE_PRIVATE), "pickDir");
        // The work folder is emptied first and removed in finally, whether the restore succeeds,
        // fails or throws.
        FileUtil.clearDirectory(dlDir);
        File dlzip = new File(dlDir, "dl.zip");
        File dlbz = new File(dlDir, "dlbz");
        File zipWork = new File(dlDir, "zipWork");
        try {
            LinkedHashMap remoteMeta = new LinkedHashMap();
            String metaId = GoogleDriveSync.findFileId(svc, sync.appFolderId, "meta.tsv");
            File metaF = new File(dlDir, "meta.tsv");
            // Without a downloadable meta.tsv, remoteMeta stays empty and each restored track gets
            // the default values set below.
            if (metaId != null && sync.downloadFile(svc, metaId, metaF)) {
                remoteMeta = RecordStorage.parseMetaFile(metaF);
            }
            LinkedHashMap localMeta = RecordStorage.loadMetaMap(con);
            File groupFile = RecordStorage.getKukanFile(con, 0);
            boolean allOk = true;
            for (Iterator it = picked.iterator(); it.hasNext(); ) {
                // picked holds indexes into selectedFiles, not the entries themselves.
                String[] entry = (String[]) r.selectedFiles.get(((Integer) it.next()).intValue());
                long time = Long.parseLong(entry[0]);
                // A two-element entry carries the file id directly; a longer entry names an
                // archive that is looked up by name in the backup folder.
                String fileId = entry.length == 2 ? entry[1]
                        : GoogleDriveSync.findFileId(svc, r.backupName, entry[1] + ".dat.z");
                if (fileId == null || !sync.downloadFile(svc, fileId, dlzip)) {
                    allOk = false;
                    // Stops at the first failed download, but tracks already appended stay and the
                    // metadata below is still written; only the result turns false.
                    break;
                }
                FileUtil.clearDirectory(zipWork);
                ExternalUtil.extractZip(dlzip, dlbz, zipWork);
                // Only the first .dat file found in the archive is scanned.
                File[] dats = zipWork.listFiles(GoogleDriveSync.datFilter);
                if (dats == null || dats.length == 0) {
                    allOk = false;
                    break;
                }
                ArrayList list = RecordStorage.scanKukanFile(dats[0], -1);
                for (int i = 0; i < list.size(); i++) {
                    TrackEntry k = (TrackEntry) list.get(i);
                    // Only the track whose start time matches is appended; if none matches,
                    // nothing is added and allOk stays true.
                    if (k.startTime.getTime() == time) {
                        RecordStorage.copyRecords(k.trackId, dats[0], groupFile);
                        String[] meta = (String[]) remoteMeta.get(time);
                        // Default metadata uses entry[3] as the first value when the entry has
                        // one, otherwise "", and "" as the second value.
                        localMeta.put(time, meta != null ? meta : new String[]{entry.length > 3 ? entry[3] : "", ""});
                        break;
                    }
                }
            }
            RecordStorage.writeMetaMap(con, localMeta);
            // The cache for group 0 is dropped because its file has just gained records.
            GpsCache.deleteKcCache(con, 0);
            return allOk;
        } catch (Exception e) {
            GoogleDriveSync.logError(e);
            return false;
        } finally {
            FileUtil.deleteRecursive(dlDir);
        }
    }
}
