/*
 * Binder interface with one callback, onLocationChanged, which takes no arguments.
 */
package location;

import android.os.IInterface;

public interface LocationListener2 extends IInterface {

    void onLocationChanged();
}
