/*
 * Does nothing when clicked, so the negative button only closes the dialog.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

    }
}
