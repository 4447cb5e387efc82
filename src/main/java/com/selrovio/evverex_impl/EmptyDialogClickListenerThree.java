package com.selrovio.evverex_impl;

import android.content.DialogInterface;

// EmptyDialogClickListenerThree — does nothing on click.
public final class EmptyDialogClickListenerThree implements DialogInterface.OnClickListener {
    /**
     * The dialog closes on its own; this only gives the button a handler.
     */
    @Override public final void onClick(DialogInterface dlg, int which) { /* empty */ }
}
