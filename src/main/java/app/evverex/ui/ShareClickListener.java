/*
 * Dialog button handler built with an activity and two ints. Mode 0 shows a start toast and
 * launches a ProgressHolder thread. Any other mode calls showTweetDialog with the two ints and
 * then launchFlash.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class ShareClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final int startDistance;
	public final int endDistance;
	public final Activity activity;

	public ShareClickListener(Activity activity, int startDistance, int endDistance, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.startDistance = startDistance;
		this.endDistance = endDistance;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.mode) {
			case 0: {
				Toast.makeText(this.activity, R.string.eu_tweet_start, 0).show();
				// The Handler binds to the thread running onClick, which gives ProgressHolder a
				// way back to that thread.
				Handler handler = new Handler();
				new ProgressHolder(0, this, handler).start();
				return;
			}
			default: {
				int startDistance = this.startDistance;
				int endDistance = this.endDistance;
				Activity activity = this.activity;
				// startDistance and endDistance go in the slots where ChartClickListener passes
				// sectionId and groupId.
				ExternalUtil.showTweetDialog(startDistance, endDistance, activity);
				ExternalUtil.launchFlash(activity);
				return;
			}
		}
	}
}
