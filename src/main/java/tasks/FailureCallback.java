package tasks;

/**
 * A listener interface for receiving notification that a task has failed.
 */
public interface FailureCallback {

    /**
     * Called when the task failed.
     */
    void onFailure();
}
