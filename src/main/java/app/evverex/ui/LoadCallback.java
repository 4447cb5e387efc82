/*
 * Callback that reports changes in the loading state and the clearing of loaded data.
 */
package app.evverex.ui;

public interface LoadCallback
{
    void onStateChanged(boolean isLoading);
    void onCleared();
}
