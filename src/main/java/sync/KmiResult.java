/*
 * Posted at the end of the download to close the RestoreThread's progress dialog and show a long
 * toast that reports either the checked count or failure.
 */
package sync;

import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.RestoreThread;

/** End of the KMI attribute download (RestoreThread mode 1): closes its progress and tells the result. */
public final class KmiResult implements Runnable {
    public final RestoreThread thread;
    public final int count;
    public final boolean success;

    public KmiResult(RestoreThread thread, int count, boolean success) {
        this.thread = thread;
        this.count = count;
        this.success = success;
    }

    @Override
    public void run() {
        BackupUtils.dismissSafely(thread.progressDialog);
        // Example: success with count 12 shows the checked text followed by " (12)"; on failure
        // the count is not shown.
        Toast.makeText(thread.activity, success
                ? thread.activity.getString(R.string.kmi_syncchecked) + " (" + count + ")"
                : thread.activity.getString(R.string.ku_t_kmicrequire), Toast.LENGTH_LONG).show();
    }
}
