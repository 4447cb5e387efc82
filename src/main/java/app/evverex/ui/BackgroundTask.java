/*
 * Runs one of four blocking jobs off the UI thread, chosen by mode, and hands each result back
 * through runOnUiThread on the activity it was given. The three Object fields are untyped slots
 * whose meaning depends on the mode and on which constructor filled them. A caller must therefore
 * pair the constructor, the mode and the object types that the matching case casts to. Modes 1, 2
 * and the default case post their closing UI task in a finally block, so the UI side hears back
 * even when the work throws; mode 0 catches and logs errors from its Drive query instead.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import cloud.AccountEntry;
import tasks.DispatchTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * バックグラウンド処理を扱う一つの Thread クラス。モードで処理を区別する:
 *   0: GoogleDriveSync のバックアップ最終更新日時を取得して表示（arg=GoogleDriveSync, arg2=MainAct）
 *   1: 選択されたファイルから復元（target=FileChoiceListener, arg=File）
 *   2: Intent で受け取ったファイルを一時ディレクトリへ保存して取り込み（target=KukanAct, arg=Intent）
 *   その他: アカウント検索（arg=Activity, arg2=アカウント名）
 */
public final class BackgroundTask extends Thread {
    public final Object target;
    public final Object arg;
    public final Object arg2;
    public final int mode;

    /**
     * Stores owner in target, the parameter named target in arg and the dialog in arg2. The body
     * reads these slots by mode, not by their parameter names.
     */
    public BackgroundTask(Object owner, Cloneable target, DetachAwareProgressDialog dlg, int mode) {
        this.mode = mode;
        this.target = owner;
        this.arg = target;
        this.arg2 = dlg;
    }

    /**
     * Fills the slots in a different order from the other constructor: owner goes to arg, a1 to
     * arg2 and a2 to target. This fits the default case, which casts arg to Activity and arg2 to
     * the account name.
     */
    public BackgroundTask(Object owner, Object a1, KeyEvent.Callback a2, int mode) {
        this.mode = mode;
        this.arg = owner;
        this.arg2 = a1;
        this.target = a2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                GoogleDriveSync sync = (GoogleDriveSync)arg;
                // A null result is treated like false, so no Drive query is made and the error
                // text is shown.
                Boolean hasBackup = sync.hasRemoteBackup();
                Date date = null;
                // バックアップの最終更新日時を取得
                if(hasBackup != null && hasBackup && sync.appFolderId != null) {
                    Drive drive = sync.newDriveService();
                    // Matches only a non-trashed file named complete.tsv whose parent is the app
                    // folder; asking for just modifiedTime keeps the response small.
                    String cq = "'" + sync.appFolderId + "' in parents and name='complete.tsv' and trashed=false";
                    GoogleDriveSync.logDebug("cq=" + cq);
                    try {
                        FileList result = drive.files().list()
                                .setQ(cq)
                                .setFields("files(modifiedTime)")
                                .execute();
                        // When several files match, only the first one's modification time is
                        // used.
                        if (!GoogleDriveSync.isEmptyList(result) ) {
                            date = new Date(result.getFiles().get(0).getModifiedTime().getValue()); //*DateTime
                        }
                    } catch (Exception e2) {
                        // A failed query leaves date null, so the user sees the error string
                        // rather than a time.
                        GoogleDriveSync.logError(e2);
                    }
                }
                Date d = date;
                Context con = sync.context;
                String s;
                if (d == null) {
                    s = con.getString(R.string.fu_time_error);
                } else {
                    // Holds whole seconds since the backup was modified: a backup changed 150000
                    // ms ago gives 150, which formatDuration receives as an int.
                    long msec = (System.currentTimeMillis() - d.getTime()) / 1000L;
                    s = " (" + KukanAct.formatDuration(con, (int) msec, true) + " " + con.getString(R.string.gdu_before) + ")";
                    // The absolute time goes in front, giving the date, a space, then the elapsed
                    // time and the "before" word in parentheses.
                    s = new SimpleDateFormat("yyyy/M/d HH:mm").format(d) + s;
                }
                // 表示は UI スレッドで行う
                DispatchTask task = new DispatchTask(5, this, s);
                ((MainAct) arg2).runOnUiThread(task);

                break;
            } case 1: {
                FileChoiceListener fileChoiceListener = (FileChoiceListener) target;
                File choiceFile = (File) arg;
                boolean isOK = false;

                try {
                    String fileTitle = choiceFile.getName();
                    DataSelectRunnable state = fileChoiceListener.dSelRunnable;
                    fileTitle.equals(state.title);
                    // isOK is true only when promptRestore returns a non-null value; if it throws,
                    // isOK stays false.
                    isOK = GoogleDriveSync.promptRestore(state.backup, state.activity, state.drive, state.fileId, fileTitle, state.callback) != null;
                } finally {
                    // Runs in finally, so the UiTaskRunnable always reaches the UI thread,
                    // carrying false when the restore failed.
                    fileChoiceListener.dSelRunnable.activity.runOnUiThread(new UiTaskRunnable(this, isOK, 2));
                }
                break;
            } case 2: {
                Intent data = (Intent)arg;
                KukanAct act0 = (KukanAct)target;
                try {
                    // 展開先 一時ディレクトリ
                    java.io.File tempDir = new java.io.File(act0.getCacheDir() , "gdtempdir");
                    // The temp directory is emptied first, so files left from an earlier import
                    // are not picked up with this batch.
                    FileUtil.clearDirectory(tempDir);
                    // The new group is created before any file is copied, and its id travels with
                    // the file list to the UI task.
                    int newGroupId = KukanAct.addGroup(act0, act0.groupMap, null, null);
                    ArrayList<java.io.File> addedList = new ArrayList<>();
                    // A single picked document arrives through getData with no ClipData; several
                    // arrive as ClipData items.
                    if(data.getClipData() == null) {
                        java.io.File savedFile = FileUtil.saveUriToFile(act0, tempDir, data.getData());
                        // Uris that could not be saved give null and are skipped, so addedList may
                        // be shorter than the selection, or empty.
                        if(savedFile != null) addedList.add(savedFile);
                    } else { //複数
                        for (int idx = 0; idx < data.getClipData().getItemCount(); idx++) {
                            java.io.File savedFile = FileUtil.saveUriToFile(act0, tempDir, data.getClipData().getItemAt(idx).getUri());
                            if (savedFile != null) addedList.add(savedFile);
                        }
                    }
                    // UI スレッドで取り込み
                    androidx.activity.f_2 task = new androidx.activity.f_2(this, addedList, newGroupId);
                    act0.runOnUiThread(task);
                } finally {
                    // UiTask 7 is posted after the import task, even when saving throws.
                    act0.runOnUiThread(new UiTask(7, this));
                }
                break;
            } default: {
                Activity currActivity = (Activity) arg;
                try {
                    // Only the first entry whose name equals arg2 is posted; if none matches, only
                    // the closing UiTask 17 runs.
                    for (Iterator it = com.google.android.gms.internal.auth.m_2.y(currActivity).iterator(); it.hasNext(); ) {
                        AccountEntry ae = (AccountEntry) it.next();
                        if (ae.name.equals((String) arg2)) {
                            currActivity.runOnUiThread(new DispatchTask(13, this, ae));
                            break;
                        }
                    }
                } finally {
                    currActivity.runOnUiThread(new UiTask(17, this));
                }
            }
        }

    }
}
