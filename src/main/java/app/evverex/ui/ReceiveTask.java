/*
 * Runnable that passes its stored context and intent to Receive.handleIntent. Mode 0 first writes
 * a debug line; every other mode goes straight to the handler.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.Intent;

import com.selrovio.evverex_impl.Receive;

public final class ReceiveTask implements Runnable {
    public final int mode;
    public final Context context;
    public final Intent intent;

    public ReceiveTask(Context context, Intent intent, int mode) {
        this.mode = mode;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Receive.logDebug("Direct procRecv H");
                Receive.handleIntent(this.context, this.intent);
                return;
            default:
                Receive.handleIntent(this.context, this.intent);
                return;
        }
    }
}
