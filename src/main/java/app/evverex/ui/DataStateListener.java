/*
 * Keeps SignalMonitor's dozeOff flag in step with the mobile data connection: true while data is
 * connected, false once it disconnects.
 */
package app.evverex.ui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class DataStateListener extends PhoneStateListener {
    public final SignalMonitor tracker;

    public DataStateListener(SignalMonitor tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onDataConnectionStateChanged(int state) {

        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                // Other states, such as connecting or suspended, leave dozeOff unchanged.
                tracker.dozeOff = true;
                SignalMonitor.log("DATA_CONNECTED");
                break;

            case TelephonyManager.DATA_DISCONNECTED:
                tracker.dozeOff = false;
                SignalMonitor.log("DATA_DISCONNECTED");
                break;
        }

        super.onDataConnectionStateChanged(state);
    }
}
