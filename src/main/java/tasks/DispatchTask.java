/*
 * Runs one UI action picked by kind, taking target as the object that holds the activity, dialog
 * or views, and binding as the value to show or act on. Kinds 3 to 13 each cast target and binding
 * to fixed types, so a caller must pair each kind with matching objects or run throws
 * ClassCastException. Any other kind, including 0 to 2, falls through the switch and does nothing.
 * The work builds dialogs, toasts and view changes, so run has to execute on the thread that owns
 * those views.
 */
package tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import cloud.AccountEntry;
import sync.KmiCheckTask;

import app.evverex.ui.BackgroundTask;
import app.evverex.ui.BackgroundTaskThread;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.DriveRestoreThread;
import app.evverex.ui.ExportThread;
import app.evverex.ui.GoogleDriveBackupClickListener;
import app.evverex.ui.ImportDialogClickListener;
import app.evverex.ui.ItemActionListener;
import app.evverex.ui.KukanClickListener2;
import app.evverex.ui.MoveDialogClickListener;
import app.evverex.ui.SyncCheckThread;
import app.evverex.ui.ThumbnailKeeper;
import app.evverex.ui.ViewLinkListener;

import java.util.Map;

/** Runnable whose work is chosen by its kind. */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run; only the values 3 to 13 have one.
     */
    public final int kind;
    public final Object target;
    public final Object binding;
    /**
     * Stores kind, target and binding in that order; the second constructor fills the same fields
     * from a different argument order.
     */
    public DispatchTask(int kind, Object target, Object binding) {
        this.kind = kind;
        this.target = target;
        this.binding = binding;
    }

    // the boolean only selects this overload
    public DispatchTask(Object binding, Object target, int kind, boolean marker) {
        this.kind = kind;
        this.binding = binding;
        this.target = target;
    }
    @Override
    public void run() {
        switch (kind)
        {
            // Shows a one-button dialog whose title names PNG when targ.asImage is set and CSV
            // otherwise, with binding, a String, as the message.
            case 3:{
                ExportThread targ = (ExportThread) target;
                AlertDialog.Builder builder = new AlertDialog.Builder(targ.activity);
                String fmtname = targ.asImage ?  "PNG" : "CSV";
                builder.setTitle(targ.activity.getString(R.string.ka_export_dt,fmtname));
                builder.setMessage((String) binding);
                builder.setPositiveButton(R.string.dialog_ok, new ClickHandler(4));
                builder.show();}
                break;
            // Here target is the new message text and binding is the dialog; a null or already
            // hidden dialog is skipped, so a late update after dismissal changes nothing.
            case 4: {
                final ProgressDialog dialog = (ProgressDialog) binding;

                if (dialog != null && dialog.isShowing()) {
                    dialog.setMessage((String) target);
                }
                break;
            }
            // kizi.target must be a TextView and kizi.arg2 a MainAct; binding fills the time
            // placeholder of the string, and the view is made visible in case it was hidden.
            case 5: {
                BackgroundTask kizi = (BackgroundTask) target;

                ((TextView) kizi.target).setText(((MainAct) kizi.arg2).getString(R.string.fu_gdriveauto_time, (String) binding));
                ((TextView) kizi.target).setVisibility(View.VISIBLE);
                break;
            }
            // Kinds 6 and 7 do the same thing: a short toast of binding on the activity reached
            // through the payload's owner.
            case 6: {
                Toast.makeText(((ImportDialogClickListener) ((BackgroundTaskThread) target).payload).owner.activity,
                        (String) binding, Toast.LENGTH_SHORT).show();
                break;
            }
            case 7: {
                Toast.makeText(((ImportDialogClickListener) ((BackgroundTaskThread) target).payload).owner.activity,
                        (String) binding, Toast.LENGTH_SHORT).show();
                break;
            }
            // When the activity is finishing, run returns before touching any view. Any non-null
            // binding, true or false, dismisses the progress dialog and shows the failure toast; a
            // null binding does neither.
            case 8: {
                DriveRestoreThread dgt0 = (DriveRestoreThread)target;
                Boolean isSuccess = (Boolean) binding;
                if (dgt0.mainAct.isFinishing()) {
                    return;
                }
                if (isSuccess != null) {
                    BackupUtils.dismissSafely(dgt0.progress);
                    Toast.makeText(dgt0.mainAct, R.string.gdi_t_failed, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // binding is unboxed, so it must be a non-null Boolean. True starts the backup service
            // with the folder id, the file id and code 3 as extras; false shows the confirm dialog
            // only when forceSync is set, and does nothing otherwise.
            case 9: {
                SyncCheckThread dgt = (SyncCheckThread)target;
                if (dgt.activity.isFinishing()) {
                    return;
                }
                if ((Boolean) binding) {
                    Intent i = new Intent(dgt.activity, GoogleDriveBackupService.class);
                    i.putExtra("ip3", dgt.backupTask.appFolderId);
                    i.putExtra("ip4", dgt.backupTask.completeFileId);
                    i.putExtra("ip0", 3);
                    dgt.activity.startService(i);
                } else {
                    if (dgt.forceSync) {
                        boolean running = GoogleDriveBackupService.syncInProgress;
                        new AlertDialog.Builder(dgt.activity)
                                .setIcon(android.R.drawable.ic_menu_upload)
                                .setTitle(R.string.gdbs_initialupload_dt)
                                .setMessage(R.string.gdbs_initialupload_dm)
                                .setPositiveButton(R.string.dialog_ok,
                                        new GoogleDriveBackupClickListener(dgt.activity, 1))
                                .setNegativeButton(R.string.dialog_cancel,
                                        new ClickHandler(4)).show();
                    }
                }
                break;
            }
            // binding is the Integer index to scroll to; the dialog is dismissed only if it is
            // still showing.
            case 10: {
                MoveDialogClickListener outer = (MoveDialogClickListener) target;
                int pos = (Integer) binding;

                KukanAct.scrollToIndex(outer.act,pos,-1);
                if (outer.dialog.isShowing()) outer.dialog.dismiss();
                break;}
            // outer.arg must be an AlertDialog; unlike kind 10, it is dismissed without checking
            // whether it is showing.
            case 11: {
                KukanClickListener2 outer = (KukanClickListener2) target;
                int newPos = (Integer) binding;

                KukanAct.scrollToIndex(outer.act, newPos, -1);
                AlertDialog odDialog = (AlertDialog) outer.arg;
                odDialog.dismiss();
                break;}
            // binding must be an Integer and outer.value a Long; the Long is boxed again for
            // cache.remove, so it matches only Long keys. The list is refreshed before scrolling,
            // so index pos is looked up in the refreshed data.
            case 12: {
                ItemActionListener outer = (ItemActionListener) target;
                outer.dialog.dismiss();
                int pos = (int)  binding;

                KukanAct outerAct = outer.activity;
                outerAct.selectingIndex = null;//リセット
                outerAct.clearNameCache();
                ThumbnailKeeper thumbLoader = outer.activity.thumbKeeper;
                if (thumbLoader != null) {
                    long itemId = (Long) outer.value;
                    Map cache = thumbLoader.cache;
                    if (cache != null) {
                        cache.remove(itemId);
                    }
                }

                outer.activity.refreshAll();

                KukanAct.scrollToIndex(outer.activity,pos,0);

                KmiCheckTask.lastCheckTime = 0L;

                BackupUtils.restoreAutoBackup(outer.activity);
                outer.activity.resetUndo();

                break;}
            // The progress dialog in gsTask.target is dismissed first. gsTask.arg must be an
            // Activity and gsTask.arg2 a String that prefixes the title. The link is built from
            // the entry's key and shown in an EditText, with one button handing the same link to
            // ViewLinkListener.
            case 13: {
                BackgroundTask gsTask = (BackgroundTask) target;
                BackupUtils.dismissSafely((ProgressDialog) gsTask.target);

                Activity act2 = ((Activity) gsTask.arg);
                String msgStatus = (String) gsTask.arg2;
                AccountEntry tut = (AccountEntry) binding;
                String key = tut.key;

                TextView textView0e = new EditText(act2);
                String url0 = "https://share.example/cloud/ex/ytm?k=" + key;
                textView0e.setText(url0);
                new AlertDialog.Builder(act2)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(msgStatus + ":" + act2.getString(R.string.kmi_dt))
                        .setView(textView0e)
                        .setPositiveButton(R.string.dialog_openbrowser, new ViewLinkListener(url0, act2, 1))
                        .setNegativeButton(R.string.dialog_close, new DialogClickListener2(13)).show();
                break;
            }
        }
    }

}
