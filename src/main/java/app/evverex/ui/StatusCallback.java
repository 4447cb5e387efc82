/*
 * Callback interface that receives a state code, a count and a message in a single call.
 */
package app.evverex.ui;

public interface StatusCallback {
   void onStatus(int state0, int count, String message);
}
