/*
 * Handles message 1 by asking the RestoreCancelListener for the availability status at
 * CancelListener.versionCode and, for a few statuses, having that listener show a notification
 * whose tap opens its error intent. Any other message is only logged.
 */
package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import base.MainThreadHandler;
import base.PendingIntentFlags;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AvailabilityHandler extends MainThreadHandler {
    public final Context appContext;
    public final RestoreCancelListener availability;

    public AvailabilityHandler(RestoreCancelListener restoreCancelListener, Context context) {
        // Falls back to the main looper when the constructing thread has no looper, so
        // construction doesn't fail on such a thread.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), false);
        this.availability = restoreCancelListener;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
            return;
        }
        int versionCode = CancelListener.versionCode;
        RestoreCancelListener restoreCancelListener = this.availability;
        Context context = this.appContext;
        // Only statuses 1, 2, 3 and 9 lead to a notification; any other status returned here does
        // nothing.
        int currentApiAvailabilityStatus = restoreCancelListener.checkAvailability(context, versionCode);
        AtomicBoolean atomicBoolean = AvailabilityFlags.state;
        boolean showNotification = false;
        switch (currentApiAvailabilityStatus) {
            case 1:
            case 2:
            case 3:
            case 9:
                showNotification = true;
                break;
        }
        if (showNotification) {
            Intent intent = restoreCancelListener.getErrorIntent(currentApiAvailabilityStatus, context, "n");
            // If the listener gives no error intent, the notification is still shown, with a null
            // PendingIntent instead of being skipped.
            restoreCancelListener.showNotification(context, currentApiAvailabilityStatus, intent == null ? null : PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.defaultFlags | 134217728));
        }
    }
}
