/*
 * Wraps a Runnable. Kind 0 runs it as is, and any other kind first resets the running thread's
 * priority to the default level 0.
 */
package app.evverex.ui;

public final class PriorityRunnable implements Runnable {
    public final int kind;
    public final Runnable task;

    public PriorityRunnable(Runnable task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.task.run();
                return;

            default:
                // The priority change applies to whichever thread calls run, not to the thread
                // that built this wrapper.
                android.os.Process.setThreadPriority(0);
                this.task.run();
        }

    }
}
