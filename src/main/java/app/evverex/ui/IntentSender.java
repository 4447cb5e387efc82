/*
 * Single-method callback that launches an Intent from a Context, passing saveAsApp, saveAsReq and
 * saveAsName along with it.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.Intent;

public interface IntentSender {
	void launch(Context act, Intent intent, String saveAsApp, int saveAsReq, String saveAsName);
}
