/*
 * Handles Google API client connection failures for the fused GPS controller. Mode 0 runs the
 * controller's pendingTask if one is set; any other mode clears the shared static gpsState and
 * then runs the Runnable passed as target.
 */
package app.evverex.ui;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    public ConnectionFailedListener(int i, Object obj) {
        mode = i;
        this.target = obj;
    }

    public final int mode;
    public final Object target;

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        switch (mode) {
        case 0:
                GpsFusedController.logDebug("connectionFailed");
                final Runnable pTask = ((GpsFusedController) target).pendingTask;
                if (pTask != null) {
                    pTask.run();
                }
                return;

        default:
                GpsFusedController.logDebug("connectionFailed");
                // gpsState is cleared before the callback runs, so the callback already sees no
                // client.
                GpsFusedController.gpsState = null;
                ((Runnable) target).run();
                return;
        }
    }
}
