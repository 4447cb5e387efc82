/*
 * Runs one of many small UI steps, chosen by kind, on an object whose type depends on that kind.
 * target is cast accordingly, so pairing a kind with the wrong object throws ClassCastException.
 * Some kinds chain: 16 posts a kind-13 task after 100 ms. Kind 10 passes itself to a
 * ProgressHolder, and kind 9 expects a ProgressHolder whose caller is such a UiTask holding a
 * DeferredTask. Unlisted kinds do nothing.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SettingAct;
import com.selrovio.evverex_impl.WidgetInvokeAct;

import sync.KmiCheckTask;
import sync.KmiDownloadThread;
import app.ui.ViewAdapter;

import java.io.File;
import java.util.List;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(int t, Object x) {
        this.kind = t;
        this.target = x;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((BackupConfirmListener)target).dialog.dismiss();
                return;
            case 1:
                ((BackupConfirmListener)target).dialog.dismiss();
                return;
            case 2:
                ((ImportDialogClickListener) ((BackgroundTaskThread)target).payload).owner.activity.finish();
                return;
            case 3:
                BackgroundTaskThread holder3 = (BackgroundTaskThread) target;
                ImportDialogClickListener listener3 = (ImportDialogClickListener) holder3.payload;
                // The progress dialog is closed before the activity finishes.
                BackupUtils.dismissSafely(listener3.owner.progressDialog);
                listener3.owner.activity.finish();
                return;
            case 4:
                Toast.makeText(((DriveRestoreThread) ((ViewAdapter)target).target).mainAct, R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
                return;
            case 5:
                SyncCheckThread thc = (SyncCheckThread) target;
                // Showing a dialog on a finishing activity fails, so the notice is skipped in that
                // case.
                if (!thc.activity.isFinishing()) {
                    new AlertDialog.Builder(thc.activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.gdbs_initialupload_dt)
                            .setMessage(R.string.ku_t_noupdate).setPositiveButton(R.string.dialog_close, new ClickHandler(3)).show();
                }
                return;
            case 6:
                ((KukanMenuClickListener)target).activity.onMenuAction(9);
                return;
            case 7:
                BackupUtils.dismissSafely((ProgressDialog) ((BackgroundTask)target).arg2);
                return;
            case 8:
                ItemActionListener iact = (ItemActionListener) target;
                iact.dialog.dismiss();
                KukanAct act = iact.activity;
                // Reloads the current group list, refreshes rows and scrolls back to the selected
                // index, then restores backup state and clears undo. The group check runs last,
                // with the group id taken from value, which must be a Long.
                act.loadGroupList(act.currentGroupId, act.trackList, act.listView);
                act.refreshVisibleRows();
                KukanAct.scrollToIndex(act, act.selectingIndex, 0);
                BackupUtils.restoreAutoBackup(act);
                act.resetUndo();
                Long groupId = (Long) iact.value;
                KmiCheckTask.checkGroup(act, androidx.fragment.app.g_2.B((String[]) act.nameMap.get(groupId)), groupId, iact.position);
                return;
            case 9:
                ProgressHolder r = (ProgressHolder) target;
                ((DeferredTask) (((UiTask) r.caller).target)).activity.finish();
                Intent it = new Intent(((DeferredTask) (((UiTask) r.caller).target)).activity, KukanAct.class);
                ((DeferredTask) (((UiTask) r.caller).target)).activity.startActivity(it);
                return;
            case 10:
                DeferredTask uit = (DeferredTask) target;

                final KukanAct act2 = uit.activity;
                List buf_UiList = TrackExporter.loadUiList(act2);

                SharedPreferences.Editor p = BackupUtils.getBackupPrefs(act2).edit();
                // commit writes synchronously, so the reset value is stored before the file is
                // removed and the next step starts.
                p.putInt("p2", 0);
                p.commit();

                // Removes the ui file in the private abc directory; getDir creates that directory
                // if it does not exist.
                File abcd = act2.getDir("abc",0);
                File f = new File(abcd, "ui");
                if (f.exists()) {
                    f.delete();
                }

                // With a non-empty list, a ProgressHolder carries on the work; with an empty one,
                // KukanAct is restarted at once.
                if (!buf_UiList.isEmpty()) {
                    new ProgressHolder(3, this, buf_UiList).start();

                } else {
                    act2.finish();
                    Intent intent = new Intent(act2, KukanAct.class);
                    act2.startActivity(intent);

                }
                return;
            case 11:
                ((KukanMenuClickListener)target).activity.onMenuAction(9);
                return;
            case 12:
                MainAct ma = ((LoginCallback) target).activity;
                ma.updateDriveBackup(true);
                return;
            case 13:
                ((MainAct) ((ViewAdapter)target).target).batteryEstText.setText(R.string.kmi_syncchecking);
                ((MainAct) ((ViewAdapter)target).target).batteryEstText.setVisibility(View.VISIBLE);
                return;
            case 14:
                SettingAct.showAutosaveDialog((SettingAct) target);
                return;
            case 15:
                ((WidgetInvokeAct) target).finish();
                return;
            case 16:
                ViewAdapter adapter = ((KmiDownloadThread)target).viewAdapter;
                // new Handler() binds to the calling thread's Looper, so this kind must run on a
                // thread that has one.
                new Handler().postDelayed(new UiTask(13, adapter), 100L);
                return;
            case 17:
                // Like kind 7, except the dialog is taken from target instead of arg2.
                BackupUtils.dismissSafely((ProgressDialog) ((BackgroundTask)target).target);
                return;
        }
    }
}
