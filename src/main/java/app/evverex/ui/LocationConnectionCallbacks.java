/*
 * Reacts to the Google API client connecting or being suspended, with kind choosing the payload
 * type. Kind 0 expects a GpsFusedController and, on connect, registers the controller's listener
 * for updates using its own client and request. Other kinds expect a Runnable; on connect they
 * schedule a DisconnectRunnable one second later and run the payload at once.
 */
package app.evverex.ui;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connection callbacks for the location client; kind 0 requests location updates on connect,
 * other kinds run the given Runnable.
 */
public final class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    public final int kind;
    public final Object payload;

    public LocationConnectionCallbacks(int kind, Object payload) {
        this.kind = kind; this.payload = payload;
    }
    @Override
    public final void onConnectionSuspended(int i) {
        switch (kind) {
            case 0:
                GpsFusedController.logDebug("onConnectionSuspended");
                break;
            default:
                GpsFusedController.logDebug("onConnectionSuspended");
                // Only non-zero kinds clear the shared gpsState on suspension; kind 0 just logs.
                GpsFusedController.gpsState = null;
                break;
        }
    }
    @Override
    public final void onConnected(Bundle bundle) {
        switch (kind) {
            case 0:
                GpsFusedController.logDebug("connected");
                try {
                    GpsFusedController controller = (GpsFusedController) payload;
                    final GoogleApiClient fusedClient = controller.fusedClient;
                    final LocationRequest locationRequest = controller.locationRequest;
                    final LocationHolder retryTask = controller.retryTask;
                    // The controller's retryTask, a LocationHolder, is registered as the listener,
                    // so new locations from the fused provider arrive there.
                    LocationServices.FusedLocationApi.requestLocationUpdates(fusedClient, locationRequest, retryTask);
                    GpsFusedController.logDebug("requestLocationUpdates");
                } catch(IllegalStateException ex) {
                    // the request is skipped when it fails with IllegalStateException
                }
                break;
            default:
                GpsFusedController.logDebug("connected");
                // new Handler() binds to the calling thread's Looper, so this callback must arrive
                // on a thread that has one; the delayed post is queued before the payload runs.
                new Handler().postDelayed(new DisconnectRunnable(0), 1000L);
                ((Runnable) payload).run();
                break;
        }
    }
}
