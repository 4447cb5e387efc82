package tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.SafFile;

import util.ApiStatusMapper;

/**
 * Completes its task with a result or an exception and then notifies the task's listeners.
 */
public final class TaskCompletionSource {

    public final SafFile task;

    /**
     * Creates a {@link TaskCompletionSource}.
     */
    public TaskCompletionSource() {
        task = new SafFile();
    }

    /**
     * Sets the exception on the task unless it is already complete; returns {@code false} if it was.
     */
    public boolean trySetException(@NonNull Exception exception) {
        SafFile task = this.task;
        ApiStatusMapper.checkNotNull(exception, "Exception must not be null");
        // Completion is decided under task.lock, so only the first try call completes the task and
        // flushes its listeners. That flush runs after the lock is released.
        synchronized (task.lock) {
            if (task.completed) {
                return false;
            }
            task.completed = true;
            task.exception = exception;
        }
        ((SavedStateController) task.listenerQueue).flush(task);
        return true;
    }

    /**
     * Sets the result on the task unless it is already complete; returns {@code false} if it was.
     */
    public boolean trySetResult(@Nullable Object tResult) {
        // Same rules as trySetException. A null result is accepted and still completes the task.
        SafFile task = this.task;
        synchronized (task.lock) {
            if (task.completed) {
                return false;
            }
            task.completed = true;
            task.result = tResult;
        }
        ((SavedStateController) task.listenerQueue).flush(task);
        return true;
    }
}
