package androidx.appcompat.widget;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.api.services.drive.Drive;
import com.selrovio.evverex.R;

import java.util.List;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.DriveDeleteThread;
import app.evverex.ui.LoadCallback;

/**
 * OK of the "delete from Google Drive" confirmation: deletes the picked files (f) with the Drive
 * service (g) on a DriveDeleteThread behind a progress dialog; the callback (h) is told at the end.
 */
public final class z_2 implements DialogInterface.OnClickListener {
    public final Object e;
    public final Object f;
    public final Object g;
    public final Object h;

    public z_2(Activity activity, List files, Drive drive, LoadCallback callback) {
        this.e = activity;
        this.f = files;
        this.g = drive;
        this.h = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity a = (Activity) e;
        DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(a, a.getString(R.string.ka_batchedit_delete_d1));
        progress.show();
        new DriveDeleteThread(this, progress).start();
    }
}
