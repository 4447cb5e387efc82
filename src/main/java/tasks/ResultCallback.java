package tasks;

import core.SafFile;

/**
 * A listener interface for receiving a task once it has completed.
 */
public interface ResultCallback {

    /**
     * Called with the completed task.
     */
    void onResult(SafFile task);
}
