/*
 * Dismisses the given progress dialog, if there is one. If a LocationManager was given, it also
 * removes that listener's updates, logs it and shows a short toast. The only constructor sets mode
 * 0 and stores its arguments as Object fields that run casts back.
 */
package app.evverex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.selrovio.evverex.R;

/**
 * The download-assist timeout: closes the progress dialog and stops the 1 s GPS updates.
 */
public final class TimeoutRunnable implements Runnable {
    /**
     * Always 0 from the constructor; any other value makes run do nothing.
     */
    public final int mode;
    public final Object dialog;
    public final Object subject;
    public final Object listener;
    public final Object holder;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                GpsController.log("timeout proc (downloadAssist)");
                Dialog progressDialog = (ProgressDialog) this.dialog;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LocationManager locationManager = (LocationManager) this.subject;
                // The toast goes with removing updates, so a null LocationManager only dismisses
                // the dialog, with no message.
                if (locationManager != null) {
                    locationManager.removeUpdates((LocationListener) this.listener);
                    GpsController.log("downloadAssist LocationListener removed");
                    Toast.makeText((Context) this.holder, R.string.gc_t_assist_dl2, 0).show();
                    return;
                }
                return;
            }
        }
    }

    public TimeoutRunnable(
            DetachAwareProgressDialog progressDialog,
            LocationManager locationManager,
            GpsKeepListener locationListener,
            Context context) {
        this.mode = 0;
        this.dialog = progressDialog;
        this.subject = locationManager;
        this.listener = locationListener;
        this.holder = context;
    }
}
