package app.evverex.ui;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.selrovio.evverex.R;

/**
 * Links in dialogs. Kind 0 (backup dialog, "Advanced options") shows or hides the Drive backup's
 * advanced check boxes. Kind 1 (measurement mode dialog, "Details") explains the GPS keep choices.
 */
public final class AdvancedToggleListener implements Runnable {
    public final View root;
    public final int kind;

    public AdvancedToggleListener(View root, int kind) {
        this.root = root;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            int[] ids = {R.id.chkBackupGDSuspend, R.id.chkBackupGDOptionGpx, R.id.chkBackupGDDisableConfirm};
            int vis = root.findViewById(ids[0]).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            for (int id : ids) root.findViewById(id).setVisibility(vis);
        } else {
            new AlertDialog.Builder(root.getContext())
                    .setTitle(R.string.dialog_desc)
                    .setMessage(TextUtils.join("\n", root.getResources().getStringArray(R.array.gpsRenzokuDesc)))
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }
    }
}
