/*
 * Binder proxy for the location callback interface, handing the remote IBinder and its interface
 * descriptor to ProxyBase.
 */
package location;

import android.os.IBinder;

public final class LocationCallbackProxy extends binder.ProxyBase implements LocationCallback {
    public LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback", 1);
    }
}
