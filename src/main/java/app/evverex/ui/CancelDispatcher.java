/*
 * Handles dialog cancellation by routing on kind to an action on target. The action is to run it
 * as a Runnable, to close a MainAct after clearing its driveDialog, or to call onCleared on a
 * callback reached through one of several holder types.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import com.selrovio.evverex_impl.MainAct;

public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                ((Runnable) this.target).run();
                return;
            case 1:
                MainAct m = (MainAct) this.target;
                // driveDialog is cleared before finish, so the activity keeps no reference to the
                // cancelled dialog.
                m.driveDialog = null;
                m.finish();
                break;
            case 2:
                ((GdriveLoadDialogRunnable) this.target).callback.onCleared();
                break;
            case 3:
                ((DeleteChoiceRunnable) this.target).callback.onCleared();
                break;
            case 4:
                ((LoadCallback) this.target).onCleared();
                break;
            // Every kind above 4 treats target as a RestoreDialogRunnable.
            default:
                ((RestoreDialogRunnable) this.target).restoreListener.onCleared();
        }

    }
}
