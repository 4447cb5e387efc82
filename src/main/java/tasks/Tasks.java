package tasks;

/**
 * Holds shared executors, each created once when this class initializes.
 */
public abstract class Tasks {
  /**
   * Executor that posts to the Android main thread.
   */
  public static final MainThreadExecutor MAIN_EXECUTOR = new MainThreadExecutor();

  public static final DirectExecutor DIRECT_EXECUTOR = new DirectExecutor();
}
