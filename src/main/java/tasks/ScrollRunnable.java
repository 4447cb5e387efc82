package tasks;

import android.app.ProgressDialog;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChartAct;

import app.evverex.ui.RestoreThread;

/**
 * Kind 1: the next step of ChartAct's smooth scroll (value = remaining distance). Kind 5: the
 * KMI attribute download's progress (value = tracks updated so far).
 */
public final class ScrollRunnable implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public ScrollRunnable(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ChartAct.smoothScroll((ChartAct) target, value);
        } else {
            RestoreThread t = (RestoreThread) target;
            ProgressDialog d = t.progressDialog;
            d.setMessage(t.activity.getString(R.string.kmi_downprog1) + " (" + value + ")");
        }
    }
}
