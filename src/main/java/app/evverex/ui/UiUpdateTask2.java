/*
 * Runnable that uses the TrimDialog held in the task's state. Mode 0 changes the dialog's progress
 * message, and every other mode shows a long toast with the no-space message.
 */
package app.evverex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class UiUpdateTask2 implements Runnable {
    public final int mode;
    public final TrackEditTask holder;

    public UiUpdateTask2(TrackEditTask h,int btype) {
        this.mode = btype;
        this.holder = h;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                TrimDialog activity = ((TrimDialog)this.holder.state);
                activity.progressDialog.setMessage(activity.activity.getString(R.string.et_errremove_prgmes2));
                return;
            default:
                // The toast uses the dialog's activity as its context and as the source of the
                // message text.
                Activity owner = ((TrimDialog)this.holder.state).activity;
                Toast.makeText(owner, NoSpaceException.getNoSpaceMessage(owner), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
