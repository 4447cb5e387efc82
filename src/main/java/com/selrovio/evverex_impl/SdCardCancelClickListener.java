/*
 * Cancel button of the confirmation dialog built by SdCardSetConfirmListener; it unchecks that
 * listener's secondarySwitch.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;

// SdCardCancelClickListener — cancel path.
public final class SdCardCancelClickListener implements DialogInterface.OnClickListener {
    public final SdCardSetConfirmListener parent;
    public SdCardCancelClickListener(SdCardSetConfirmListener parent) { this.parent = parent; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        parent.secondarySwitch.setChecked(false);
    }
}
