/*
 * Handles the item picked in the shortcut dialog: index 0 gives the start icon and command 1,
 * index 1 gives the stop icon and command 6. It dismisses the dialog, builds a WidgetInvokeAct
 * command intent with ACTION_VIEW, and passes it with the label, icon and command string to a
 * creator chosen by SDK level.
 */
package com.selrovio.evverex_impl;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.preference.c;

import com.selrovio.evverex.R;

import app.evverex.ui.ShortcutCreator;

// ShortcutChoiceClickListener — start/stop variant.
public final class ShortcutChoiceClickListener implements DialogInterface.OnClickListener {
    public final ShortcutDialogClickListener parent;
    public final String[] labels;
    public ShortcutChoiceClickListener(ShortcutDialogClickListener parent, String[] labels) { this.parent = parent; this.labels = labels; }
    @Override public final void onClick(DialogInterface dlg, int which) {
        int icon, command;
        if (which == 0) {
            icon = R.drawable.wid_start;
            command = 1;
        } else if (which == 1) {
            icon = R.drawable.wid_stop;
            command = 6;
        } else {
            // Any other index leaves the dialog open and creates nothing.
            return;
        }
        dlg.dismiss();
        // labels[which] supplies the shortcut label, so labels needs an entry for both indexes.
        Intent intent = WidgetInvokeAct.createCommandIntent(parent.owner.activity, command);
        intent.setAction(Intent.ACTION_VIEW);
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new ShortcutCreator() : new c(16))
                .c(parent.owner.activity, intent, labels[which], icon, String.valueOf(command));
    }
}
