package tasks;

import androidx.annotation.NonNull;

/**
 * Runtime wrapper around the exception that failed a task.
 */
public final class TaskRuntimeException extends IllegalStateException {
    public static final int STATUS;

    static {
        STATUS = 0;
    }

    /**
     * Both the message and the cause go unchanged to IllegalStateException.
     */
    public TaskRuntimeException(@NonNull String detailMessage, @NonNull Exception cause) {
        super(detailMessage, cause);
    }
}
