/*
 * Runnable that refreshes KukanAct after a save: it reloads the name map and groups, updates the
 * pager, zeroes KmiCheckTask.lastRunTime, restores the auto backup and clears undo. It then shows
 * a dialog naming the last group, and the dialog's close button moves the pager to that group.
 */
package app.evverex.ui;

import android.app.AlertDialog;

import sync.KmiCheckTask;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

public final class SavedDialogTask implements Runnable {
    public final KukanAct act;
    public final int iconRes, titleRes;

    public SavedDialogTask(KukanAct a, int iconRes, int titleRes) {
        this.act = a;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }

    @Override
    public void run() {
        KukanAct act = this.act;
        act.nameMap = RecordStorage.loadMetaMap(act);
        act.reloadGroups();
        act.pageAdapter.notifyDataSetChanged();
        KmiCheckTask.lastRunTime = 0;

        BackupUtils.restoreAutoBackup(act);
        act.resetUndo();

        // The last index is used for both groupIdMap and groupNameList, and an empty map gives -1.
        int idx = act.groupIdMap.size() - 1;
        new AlertDialog.Builder(act)
                .setIcon(iconRes)
                .setTitle(titleRes)
                .setMessage(act.getString(R.string.gu_bt_saved, act.groupNameList.get(idx)))
                .setPositiveButton(R.string.dialog_close, new SelectItemListener(this, idx))
                .show();
    }
}
