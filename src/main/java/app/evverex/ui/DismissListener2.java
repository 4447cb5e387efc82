/*
 * Runs a stored action when a dialog is dismissed; kind 0 adds two guards.
 */
package app.evverex.ui;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final Runnable action;
    public final int kind;

    public DismissListener2(Runnable cmd, int k) {
        kind = k;
        action = cmd;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                // Kind 0 skips the action while GpsCache.pauseDialogOpen is set and allows a null
                // action. Kind 1 and every other kind call it directly, so action must not be null
                // there.
                if (!GpsCache.pauseDialogOpen) {
                    if (action != null) action.run();
                }
                return;
            case 1:
                action.run();
                return;
            default:
                action.run();
        }
    }
}
