/*
 * Runs on the UI thread once a background job ends, casting payload to the job type that kind
 * names and reporting success. Kinds 0 and 5 show a success or error toast, kind 5 after closing
 * the copy dialog. Kinds 1, 2 and 3 close a progress dialog and then report failure or notify a
 * listener. Kind 4 refreshes the main screen's buttons and shows a sync-checked note on success,
 * and any other kind reposts itself as kind 4 for the download thread's adapter.
 */
package app.evverex.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;

import sync.KmiDownloadThread;
import app.ui.ViewAdapter;

/**
 * Finishing step run on the UI thread; kind selects the payload type and what is shown.
 */
public final class UiTaskRunnable implements Runnable {

    public final int kind;
    /**
     * The payload type must match kind, or the cast in run throws ClassCastException.
     */
    public final Object payload;
    public final boolean success;

    public UiTaskRunnable(Object payload, boolean success, int kind) {
        this.kind = kind; this.payload = payload; this.success = success;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final AutoSaveThread HandlerWrItUi = (AutoSaveThread) payload;
                final boolean isSuccess = success;
                Context ctx = HandlerWrItUi.context;
                if (isSuccess) {
                    Toast.makeText(ctx, R.string.eu_t_autoexp_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, R.string.eu_t_autoexp_err, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                final DriveRestoreThread Drv2Ui = (DriveRestoreThread) payload;
                BackupUtils.dismissSafely( Drv2Ui.progress );
                // Success is silent; only a failure shows a toast.
                if (!success) {
                    Toast.makeText(Drv2Ui.mainAct, R.string.et_altchange_err, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                final BackgroundTask Scp3Ui = (BackgroundTask) payload;
                final boolean isSuccess = success;
                BackupUtils.dismissSafely( (ProgressDialog) Scp3Ui.arg2 );
                if (isSuccess) {
                    FileChoiceListener ra = (FileChoiceListener) Scp3Ui.target;
                    // The callback is given false, and only after a successful run.
                    ra.dSelRunnable.callback.onStateChanged(false);
                }
                break;
            }
            case 3: {
                final ProgressHolder dr = (ProgressHolder) payload;
                final boolean isSuccess = success;
                // The dialog is closed before the restore listener is given the success flag.
                BackupUtils.dismissSafely( (ProgressDialog) dr.progressDialog );
                ((RestoreDialogRunnable) ((DialogClickListener4) dr.listener).target).restoreListener.onStateChanged(isSuccess);
                break;
            }
            case 4: {
                // The buttons are refreshed whatever the result; the sync-checked text is shown
                // only on success.
                ViewAdapter vrId = (ViewAdapter) payload;
                ((MainAct)vrId.target).refreshButtons(false);
                if(success) {
                    ((MainAct)vrId.target).batteryEstText.setText(R.string.kmi_syncchecked);
                    ((MainAct)vrId.target).batteryEstText.setVisibility( android.view.View.VISIBLE);
                }
                break;
            }
            case 5: {
                final CopyTask fu = (CopyTask) payload;
                final boolean isSuccess = success;
                BackupUtils.dismissSafely( fu.progressDialog );
                Toast.makeText(
                    fu.context, (isSuccess) ? R.string.fu_copyfinish : R.string.fu_copyerror, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                final KmiDownloadThread pU = (KmiDownloadThread) payload;
                final boolean isSuccess = success;
                ViewAdapter vrId = pU.target;
                // new Handler() binds to this thread's Looper, so the repost runs on the same UI
                // thread 100 ms later, using the adapter taken from the download thread's target.
                Handler handler = new Handler();
                // Runs kind 4 after a short delay
                handler.postDelayed(new UiTaskRunnable(vrId, isSuccess, 4), 100L);
                break;
            }
        }
    }
}
