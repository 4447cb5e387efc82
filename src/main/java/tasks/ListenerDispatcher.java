/*
 * Wraps one listener, whose type fixes kind, and on each completion decides whether to post a
 * DispatchTask to the executor. A ResultCallback posts on every completion, a FailureCallback only
 * when the task failed, and a SuccessCallback only when it succeeded. The posted task carries this
 * dispatcher as target and the completed task as binding. Only the null check of the listener is
 * under lock; execute runs outside it.
 */
package tasks;

import androidx.annotation.NonNull;

import core.SafFile;

import java.util.concurrent.Executor;

/**
 * Implementation of a {@link CompletionListener} which will take a success, failure or complete
 * listener and dispatch a task to the underlying executor on complete.
 */
public final class ListenerDispatcher implements CompletionListener {
    /**
     * 0 for a ResultCallback, 1 for a FailureCallback, 2 for a SuccessCallback; set once by the
     * constructor that was called.
     */
    public final int kind;
    public final Object listener;

    /**
     * Guards the read of listener before each dispatch.
     */
    public final Object lock = new Object();
    public final Executor executor;

    public ListenerDispatcher(@NonNull Executor executor, @NonNull ResultCallback successListener) {
        this.kind = 0;
        this.executor = executor;
        this.listener = successListener;
    }

    public ListenerDispatcher(@NonNull Executor executor, @NonNull FailureCallback successListener) {
        this.kind = 1;
        this.executor = executor;
        this.listener = successListener;
    }

    public ListenerDispatcher(@NonNull Executor executor, @NonNull SuccessCallback successListener) {
        this.kind = 2;
        this.executor = executor;
        this.listener = successListener;
    }


    /**
     * Posts whether the task succeeded or failed.
     */
    private void dispatchSuccess(@NonNull final SafFile task) {
        synchronized (lock) {
            if ((ResultCallback) listener == null) {
                return;
            }
        }

        executor.execute(new DispatchTask(0, this, task));
    }

    /**
     * A successful task is ignored here, so nothing is posted.
     */
    private void dispatchFailure(@NonNull final SafFile task) {
        if (!task.isSuccessful()) {
            synchronized (lock) {
                if ((FailureCallback) listener == null) {
                    return;
                }
            }

            executor.execute(new DispatchTask(1, this, task));
        }
    }

    @Override
    public void onComplete(@NonNull SafFile task) {
        // Any kind other than 0 or 1 takes the default branch, which posts only for a successful
        // task.
        switch (kind) {
            case 0:
                dispatchSuccess(task);
                return;
            case 1:
                dispatchFailure(task);
                return;
            default:
                if (task.isSuccessful()) {
                    synchronized (lock) {
                        if ((SuccessCallback) listener == null) {
                            return;
                        }
                    }

                    executor.execute(new DispatchTask(2, this, task));
                }
                return;
        }
    }
}
