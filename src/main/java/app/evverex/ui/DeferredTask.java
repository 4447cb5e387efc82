/*
 * Runs one of several actions on a KukanAct, chosen by kind. The actions are: clearing and saving
 * the selection, launching the Bluetooth screen with a fresh temp file path, refreshing or
 * reloading the track list, scrolling to the selected row, or showing the import dialog. It holds
 * no state of its own; every branch reads and writes fields of the activity.
 */
package app.evverex.ui;

import android.content.Intent;

import com.selrovio.evverex_impl.BluetoothAct;
import com.selrovio.evverex_impl.KukanAct;

import java.io.File;

/** Deferred execution tasks for KukanAct; kind: 0=clearSelection, 1=openBtAct, 2=scheduleRefresh, 3=loadAndRefresh, 4=scrollToSelect, 5=scheduleRefresh2, 6=scrollToSelect2, other=import */
public final class DeferredTask implements Runnable {
    public final KukanAct activity;
    public final int kind;  // 0=clearSelection, 1=openBtAct, 2=scheduleRefresh, 3=loadAndRefresh, 4=scrollToSelect, 5=scheduleRefresh2, 6=scrollToSelect2, other=import

    public DeferredTask(KukanAct act, int kind) {
        this.kind = kind;
        this.activity = act;
    }

    @Override
    public final void run() {
        KukanAct a;
        switch (this.kind) {
            case 0:
                a = activity;
                // The cleared index is also saved through RecordStorage before every row is
                // redrawn.
                a.selectingIndex = null;
                RecordStorage.setSelectedIndex(a, a.selectingIndex);
                a.refreshAll();
                break;

            case 1:
                Intent btIntent = new Intent(a=activity, BluetoothAct.class);
                // The temp directory under the cache is created if absent, and any old track.zip
                // is deleted, so the path passed as extra p1 holds no stale file. The result comes
                // back under request code 104.
                File gdDir = new File(a.getCacheDir(), "gdtempdir");
                if (!gdDir.exists()) {
                    gdDir.mkdirs();
                }
                File gdSyncFile = new File(gdDir, "track.zip");
                gdSyncFile.delete();
                btIntent.putExtra("p1", gdSyncFile.getAbsolutePath());
                a.startActivityForResult(btIntent, 104);
                break;

            case 2:
                KukanAct.scheduleRefresh(activity);
                break;

            case 3: {
                // Reloads the group list only when currentIndex is 0; for any other index this
                // kind does nothing.
                if (activity.currentIndex != 0) { break; }
                a=activity;
                a.loadGroupList(a.currentGroupId, a.trackList, a.listView);
                a.refreshVisibleRows();
                a.updateTitle();
                break;
            } case 4: {
                a=activity;
                KukanAct.scrollToIndex(a, a.selectingIndex, 0);
                break;
            } case 5:
                try {
                    a = activity;
                    if (!a.stopped) {
                        KukanAct.scheduleRefresh(a);
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            case 6:
                a=activity;
                KukanAct.scrollToIndex(a, a.selectingIndex, 0);
                break;
            default:
                // The import dialog is handed a UiTask of kind 10 bound to this task as its
                // callback.
                BackupUtils.showImportDialog(activity, false, false, null, true,
                        new UiTask(10, this));
        }
    }
}
