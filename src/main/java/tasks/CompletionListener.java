package tasks;

import androidx.annotation.NonNull;

import core.SafFile;

/**
 * Internal interface used to notify Tasks of when they are completed.
 */
public interface CompletionListener {

    /**
     * Called to notify the Task that it is complete.
     */
    void onComplete(@NonNull SafFile task);
}
