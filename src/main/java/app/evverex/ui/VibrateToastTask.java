/*
 * Runnable whose mode picks one action. Mode 0 toasts the eu_tweet_err string, mode 1 toasts the
 * no-space message, and any other mode vibrates the device for 80 ms.
 */
package app.evverex.ui;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class VibrateToastTask implements Runnable {
    public final int mode;
    public final Context context;

    public VibrateToastTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Duration 1 is Toast.LENGTH_LONG, used by both toasts.
                Toast.makeText(this.context, R.string.eu_tweet_err, 1).show();
                return;
            case 1:
                Context ctx = this.context;
                Toast.makeText(ctx, NoSpaceException.getNoSpaceMessage(ctx), 1).show();
                return;
            default:
                ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(80L);
                return;
        }
    }
}
