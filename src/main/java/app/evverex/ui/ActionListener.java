package app.evverex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCardManageAct;

/**
 * MainAct's runnables. Kind 0: the "open the Google Drive app" link. Kind 1: the received file
 * was taken in, so the screen is refreshed. Kind 2: the auto-restore offer ended without a
 * restore, so the SD-to-internal copy is offered as onStart would.
 */
public final class ActionListener implements Runnable {
    public final MainAct activity;
    public final int kind;

    public ActionListener(MainAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainAct a = activity;
        switch (kind) {
            case 0: {
                Intent intent = a.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                if (intent != null) {
                    a.startActivity(intent);
                } else {
                    ExternalUtil.showGooglePlayDialog(a, "com.google.android.apps.docs");
                }
                break;
            }
            case 1:
                a.refreshButtons(false);
                break;
            default:
                if (Build.VERSION.SDK_INT >= 29 && SdCardManageAct.isUsingExternalSd(a)
                        && !RecordStorage.loadMetaMap(a).isEmpty()) {
                    new AlertDialog.Builder(a)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.scma_copysdtointernal_dm)
                            .setPositiveButton(R.string.dialog_ok, new MenuActionListener(a, 5))
                            .setNegativeButton(R.string.dialog_cancel, new ClickHandler(29))
                            .show();
                }
        }
    }
}
