package com.selrovio.evverex_impl;

import android.content.DialogInterface;

/**
 * Empty button handler; the AlertDialog button dismisses the dialog on its own after the click.
 */
public final class DismissDialogListener3 implements DialogInterface.OnClickListener {
    @Override

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
