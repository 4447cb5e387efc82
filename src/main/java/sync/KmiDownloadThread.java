package sync;

import com.selrovio.evverex_impl.MainAct;

import app.evverex.ui.UiTask;
import app.evverex.ui.UiTaskRunnable;
import app.ui.ViewAdapter;

/**
 * The KMI sync check on MainAct's resume: shows "checking" (UiTask 16), reads the first page of
 * the KMI cloud's list and, unless the check was cancelled, reports through UiTaskRunnable.
 */
public final class KmiDownloadThread extends Thread {
    public final KmiCheckTask kmiCheck;
    public final MainAct activity;
    public final long nowMillis;
    public final ViewAdapter viewAdapter;
    public final ViewAdapter target;

    public KmiDownloadThread(KmiCheckTask kmiCheck, MainAct activity, long nowMillis, ViewAdapter viewAdapter) {
        this.kmiCheck = kmiCheck;
        this.activity = activity;
        this.nowMillis = nowMillis;
        this.viewAdapter = viewAdapter;
        this.target = viewAdapter;
    }

    @Override
    public void run() {
        KmiCheckTask.lastCheckTime = nowMillis;
        activity.runOnUiThread(new UiTask(16, this));
        boolean ok = false;
        try {
            ok = com.google.android.gms.internal.auth.m_2.A(activity, 0) != null;
        } catch (RuntimeException e) {
            KmiCheckTask.log(e.toString());
        }
        if (!kmiCheck.cancelled) {
            activity.runOnUiThread(new UiTaskRunnable(this, ok, 6));
        }
    }
}
