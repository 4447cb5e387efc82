/*
 * Binder proxy for the location listener interface, handing the remote IBinder and its descriptor
 * to ProxyBase.
 */
package location;

import android.os.IBinder;

public final class LocationListenerProxy extends binder.ProxyBase implements LocationListener2 {
    public LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener", 1);
    }

    @Override
    public final void onLocationChanged() {
        throw null;
    }
}
