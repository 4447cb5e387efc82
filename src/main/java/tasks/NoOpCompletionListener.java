/*
 * Implements the completion callback with no effect apart from rejecting a null task.
 */
package tasks;

import androidx.annotation.NonNull;

import core.SafFile;

import java.util.Objects;

public final class NoOpCompletionListener implements CompletionListener {

    public Object value;

    /**
     * Both arguments are ignored, so value stays null after construction.
     */
    public NoOpCompletionListener(DirectExecutor object, app.ui.ViewAdapter adapter) {
    }

    @Override
    public void onComplete(@NonNull SafFile task) {
        // only rejects a null task
        Objects.requireNonNull(task);
    }
}
