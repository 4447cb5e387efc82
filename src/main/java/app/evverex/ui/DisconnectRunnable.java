/*
 * Runnable that acts only in mode 0: it disconnects the shared static GPS client and logs it, and
 * every other mode does nothing.
 */
package app.evverex.ui;

public final class DisconnectRunnable implements Runnable {
    public DisconnectRunnable(int i) {
        mode = i;
    }

    public final int mode;

    private final void doNothing() {}

    public final void run() {
        switch (mode) {
        case 0:
                // gpsState must be non-null when this runs.
                GpsFusedController.gpsState.disconnect();
                GpsFusedController.logDebug("disconnect");
                break;
        }
        return;
    }
}
