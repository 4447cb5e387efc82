/*
 * Dialog button handler with an empty body, so clicking its button only closes the dialog.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;

public final class EmptyDialogListener implements DialogInterface.OnClickListener {
    public EmptyDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
