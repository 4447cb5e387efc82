/*
 * When a dialog is dismissed, asks for the notification permission through TrackExporter with a
 * null rationale, under the stored request code.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class PermissionRequestListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final int requestCode;

    public PermissionRequestListener(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // POST_NOTIFICATIONS is the only permission in the request.
        String[] perms = new String[]{"android.permission.POST_NOTIFICATIONS"};
        TrackExporter.requestPermissionsWithRationale(this.activity, perms, (String) null, this.requestCode);
    }
}
