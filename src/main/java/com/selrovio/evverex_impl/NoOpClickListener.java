/*
 * Dialog button listener with an empty body, so pressing the button just closes the dialog.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;

public final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

}
