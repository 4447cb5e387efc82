package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import handler.MainThreadHandler;

import java.util.concurrent.Executor;

/** Simple {@link Executor} implementation that posts all calls to a looper, by default the main one. */
public final class MainThreadExecutor implements Executor {

    public final int kind;
    public final Handler handler;

    /**
     * kind records the constructor used: 1 for a given looper, 0 for the main looper.
     */
    public MainThreadExecutor(@NonNull Looper looper) {
        kind = 1;
        handler = new MainThreadHandler(looper);

    }

    public MainThreadExecutor() {
        kind = 0;
        handler = new MainThreadHandler(Looper.getMainLooper(), false);
    }

    /**
     * Commands are always posted and never run inline, even when called on the looper's own
     * thread.
     */
    @Override
    public void execute(@NonNull Runnable command) {
        handler.post(command);
    }
}
