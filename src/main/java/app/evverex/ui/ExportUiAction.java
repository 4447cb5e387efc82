/*
 * Runnable that carries one ExportThread step: mode 0 dismisses its progress dialog, and any other
 * mode shares the thread's output file through ExternalUtil.shareImage.
 */
package app.evverex.ui;

import android.net.Uri;

import com.selrovio.evverex_impl.CalendarAct;

import java.io.File;

public final class ExportUiAction implements Runnable {
    public final ExportThread owner;
    public final int mode;

    public ExportUiAction(ExportThread o, int i) {
        owner = o;
        mode = i;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BackupUtils.dismissSafely(owner.progDlg);
                break;
            // Reads activity and outFile from the owner at run time, so both must be set before
            // this runs.
            default:
                CalendarAct ctx = owner.activity;
                File f = owner.outFile;
                Uri.fromFile(f);
                ExternalUtil.shareImage(ctx, f);
                break;
        }
    }
}
