/*
 * Turns a dialog confirmation into a stored setting, then continues the caller's flow by running
 * onConfirm. The button index is ignored, so any button this listener is attached to counts as
 * consent.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovio.evverex_impl.GoogleDriveBackupService;

/**
 * 2つのダイアログの onClick 統合。
 * - mode 0 : PSIGNAL を true にして onConfirm を実行
 * - mode 1 : setPostTrackEnabled を有効にして onConfirm を実行
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Runnable onConfirm;
    public final int mode;

    public PermissionDialogListener(Activity activity, Runnable onConfirm, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor pEdit = sp.edit();
                pEdit.putBoolean("PSIGNAL", true);
                // apply writes asynchronously, so the static cachedSignalEnabled is set right away
                // to keep the in-memory value in step.
                pEdit.apply();

                RecordStorage.cachedSignalEnabled = true;
                // onConfirm runs only after the setting has been changed.
                onConfirm.run();
                break;
            } default: {
                // Every mode other than 0 lands here, not only 1.
                GoogleDriveBackupService.setPostTrackEnabled(activity, true);
                onConfirm.run();
                break;
            }
        }

    }
}
