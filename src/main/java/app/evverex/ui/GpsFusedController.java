/*
 * Holds a Google Play services fused location client and tears it down. disconnect does nothing
 * when the client was never set or is not connected; otherwise it removes location updates through
 * the settings API and then disconnects the client.
 */
package app.evverex.ui;

import android.content.Context;
import android.location.LocationListener;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;

public final class GpsFusedController {

	public static GpsController sharedGpsState;

	public static GoogleApiClient gpsState;

	/**
	 * This is the listener instance passed to removeLocationUpdates in stopUpdates, created once
	 * for each controller.
	 */
	public final LocationHolder retryTask = new LocationHolder(this);

	public final LocationConnectionCallbacks connectedCallback = new LocationConnectionCallbacks(0, this);

	public final ConnectionFailedListener failedCallback = new ConnectionFailedListener(0, this);

	public Context context;

	public FusedLocationProviderApi settings;

	public Runnable pendingTask;

	public LocationRequest locationRequest;

	public GoogleApiClient fusedClient;

	public LocationListener listener;

	public double lastAltitude;

	public GpsFusedController() {
		logDebug("new GpsFusedControler");
	}

	public static void logDebug(String message) {
		if (Receive.debugEnabled || MainAct.debug)
			Log.d("**evverex GpsFusedC", message);
	}

	public final void disconnect() {
		logDebug("start disconnect");
		if (fusedClient == null)
			return;
		if (!fusedClient.isConnected())
			return;
		// Updates are removed first because FusedLocationProviderApi calls require a connected
		// GoogleApiClient.
		stopUpdates();
		fusedClient.disconnect();
		logDebug("disconnect");
	}

	public final void stopUpdates() {
		FusedLocationProviderApi s = settings;
		GoogleApiClient fc = fusedClient;
		// This throws NullPointerException when settings is null, before removeLocationUpdates is
		// reached.
		s.getClass();
		s.removeLocationUpdates(fc, retryTask);
		logDebug("removeUpdates");
	}
}
