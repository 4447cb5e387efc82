/*
 * Runnable that starts the given share intent from the owning ExportThread's activity; both mode
 * branches make the same call, so mode does not change the result.
 */
package app.evverex.ui;

import android.content.Intent;

public final class IntentLaunchTask implements Runnable {
    public final ExportThread owner;
    public final int mode;
    public final Intent intent;

    public IntentLaunchTask(ExportThread o_, Intent i, int code) {
        this.mode = code;
        this.owner = o_;
        this.intent = i;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ExternalUtil.startShareIntent(owner.activity, intent);
                break;
            default:
                ExternalUtil.startShareIntent(owner.activity, intent);
                break;
        }
    }
}
