package androidx.activity;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;

import app.evverex.ui.BackgroundTask;
import app.evverex.ui.GDriveImportTask;
import app.ui.ViewAdapter;

/**
 * App Runnables kept under this name, both run on the UI thread:
 * (percent, 2, progress, text) shows an import's progress: the task's progress prefix, the
 * percentage and the text on the progress dialog of the GDriveImportTask the ViewAdapter holds;
 * (task, files, groupId) imports the GPX files BackgroundTask saved from the picker into groupId.
 */
public final class f_2 implements Runnable {
    public final int d;
    public final int e;
    public final Object f;
    public final Object g;

    public f_2(int percent, int d, ViewAdapter progress, String text) {
        this.d = d;
        e = percent;
        f = progress;
        g = text;
    }

    public f_2(BackgroundTask task, ArrayList files, int groupId) {
        d = 1;
        e = groupId;
        f = task;
        g = files;
    }

    @Override
    public void run() {
        if (d == 2) {
            GDriveImportTask host = (GDriveImportTask) ((ViewAdapter) f).target;
            String text = (String) g;
            host.progressDialog.setMessage(host.progressMessage + e + "%"
                    + (text == null || text.length() == 0 ? "" : "\n" + text));
            return;
        }
        KukanAct act = (KukanAct) ((BackgroundTask) f).target;
        ArrayList files = (ArrayList) g;
        // GpxImportTask divides by the file count, so an empty pick imports nothing.
        if (!files.isEmpty()) {
            act.importGpxFiles(files, e, android.R.drawable.ic_menu_add, R.string.ka_menu_importgpx);
        }
    }
}
