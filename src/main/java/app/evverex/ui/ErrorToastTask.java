/*
 * Runnable that reports progress or a storage error for a TrackEditTask. It takes the activity and
 * progress dialog from the task's state, which must be a TimeShiftDialog or the cast fails.
 */
package app.evverex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class ErrorToastTask implements Runnable {
   public final int kind;
   public final TrackEditTask holder;

   public ErrorToastTask(TrackEditTask holder, int kind) {
      this.kind = kind;
      this.holder = holder;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         // Kind 0 swaps the progress dialog's text for et_errremove_prgmes2.
         TimeShiftDialog dialog = (TimeShiftDialog)this.holder.state;
         String message = dialog.activityRef.getString(R.string.et_errremove_prgmes2);
         dialog.progressDialog.setMessage(message);
         return;
      }
      default: {
         Activity act = ((TimeShiftDialog)this.holder.state).activityRef;
         String errText = NoSpaceException.getNoSpaceMessage(act);
         // Other kinds show the no-space message. The duration 1 is Toast.LENGTH_LONG.
         Toast.makeText(act, errText, 1).show();
         return;
      }
      }

   }
}
