/*
 * Shows the long fused-location error toast on the host activity.
 * FusedLocationToggleChangeListener runs it when the test connection fails or cannot be built.
 */
package com.selrovio.evverex_impl;

import android.widget.Toast;

import com.selrovio.evverex.R;

public final class FusedLocationErrorRunnable implements Runnable {

    public final FusedLocationToggleChangeListener owner;

    public FusedLocationErrorRunnable(FusedLocationToggleChangeListener changeListener) {
        this.owner = changeListener;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.host.activity, R.string.sa_t_fusedlocation_err, 1).show();
    }
}
