package app.evverex.ui;

import android.content.Context;
import android.location.LocationListener;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;

import apiclient.ClientState;
import apiclient.FusedClient;
import fusedlocation.RemoveUpdatesCall;
import gps.GpsState;

/**
 * Wraps a FusedClient; disconnecting always removes location updates before the client itself is
 * closed.
 */
public final class GpsFusedController {

	public static GpsState sharedGpsState;

	public final LocationHolder retryTask = new LocationHolder(this);

	public final LocationConnectionCallbacks connectedCallback = new LocationConnectionCallbacks(0, this);

	public final ConnectionFailedListener failedCallback = new ConnectionFailedListener(0, this);

	public Context context;

	public androidx.preference.c settings;

	public Runnable pendingTask;

	public LocationRequest locationRequest;

	public FusedClient fusedClient;

	public LocationListener locationListener;

	public double lastValue;

	public GpsFusedController() {
		logDebug("new GpsFusedControler");
	}

	public static void logDebug(String message) {
		if (Receive.debugEnabled || MainAct.debug)
			Log.d("**evverex GpsFusedC", message);
	}

	/**
	 * Does nothing when the client was never created or its state is missing or not connected.
	 */
	public final void disconnect() {
		logDebug("start disconnect");
		if (fusedClient == null)
			return;
		ClientState cs = fusedClient.state;
		if (cs == null || !cs.isConnected())
			return;
		// Updates are removed while the client is still connected, before disconnect.
		stopUpdates();
		fusedClient.disconnect();
		logDebug("disconnect");
	}

	public final void stopUpdates() {
		androidx.preference.c s = settings;
		FusedClient fc = fusedClient;
		// Throws NullPointerException here when settings was never set, before any removal is
		// attempted.
		s.getClass();
		fc.removeUpdates(new RemoveUpdatesCall(fc, retryTask));
		logDebug("removeUpdates");
	}
}
