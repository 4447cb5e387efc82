/*
 * Runs a blocking static call on the client from a worker thread and then posts two
 * SearchResultTask jobs to the UI thread. Kind 0 shows the results, and kind 1, posted from the
 * finally block, dismisses the progress dialog.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import app.availability.TaggedHelper;

public final class DriveAuthThread extends Thread {
    public final String accountName;
    public final TaggedHelper callback;
    public final ProgressDialog progress;
    public final Activity activity;
    public final com.google.android.gms.internal.auth.l_2 client;

    public DriveAuthThread(com.google.android.gms.internal.auth.l_2 client, Activity a, String accountName, TaggedHelper callback, DetachAwareProgressDialog progress) {
        this.client = client;
        this.activity = a;
        this.accountName = accountName;
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public final void run() {
        Activity a = this.activity;

        try {
            // If this call throws, kind 0 is never posted, but the finally block still posts kind
            // 1, so the progress dialog is dismissed in both cases.
            com.google.android.gms.internal.auth.l_2.q(this.client, a, this.accountName);
            a.runOnUiThread(new SearchResultTask(this, 0));
        } finally {
            a.runOnUiThread(new SearchResultTask(this, 1));
        }

    }
}
