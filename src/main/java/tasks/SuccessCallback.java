package tasks;

/**
 * A listener interface for receiving notification that a task has successfully completed.
 */
public interface SuccessCallback {

    /**
     * Called when the task is successful with the given result.
     */
    void onSuccess(Object result);
}
