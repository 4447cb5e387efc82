package androidx.fragment.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.SdCardManageAct;

import java.util.List;

import app.evverex.ui.DialogActionListener;

/**
 * App roles kept under this name, told apart by the constructor:
 * (dialog, handler, onDone) ItemActionListener's edit-done Runnable: closes the edit-tool dialog
 *   and posts onDone to refresh the list;
 * (activity, names, files) FileUtil's garbage-delete result: asks whether to delete the listed
 *   files; DialogActionListener reads e (the file names) and f (the activity).
 */
public final class c implements Runnable {
    public final int d;
    public final Object e;
    public final Object f;
    public final Object g;

    public c(Dialog dialog, Handler handler, Runnable onDone) {
        d = 0;
        e = dialog;
        f = handler;
        g = onDone;
    }

    public c(Activity activity, String names, List files) {
        d = 1;
        e = files;
        f = activity;
        g = names;
    }

    @Override
    public void run() {
        if (d == 0) {
            Dialog dialog = (Dialog) e;
            if (dialog.isShowing()) dialog.dismiss();
            ((Handler) f).post((Runnable) g);
            return;
        }
        Activity act = (Activity) f;
        new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sa_garbagedel_t)
                .setMessage(act.getString(R.string.sa_garbagedel_s) + "\n\n"
                        + act.getString(R.string.fu_garbagedel_m2) + SdCardManageAct.getEvverexDirPath(act)
                        + "\n" + g)
                .setPositiveButton(R.string.dialog_ok, new DialogActionListener(this, 2))
                .setNeutralButton(R.string.dialog_never, new DialogActionListener(this, 1))
                .setNegativeButton(R.string.dialog_cancel, new DialogActionListener(this, 0))
                .show();
    }
}
