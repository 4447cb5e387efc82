/*
 * Callback contract for code that is handed an Intent to act on.
 */
package app.evverex.ui;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
