/*
 * When a broadcast arrives, it sends command 3 to WidgetService if the "run" prefs hold "p1" as
 * true, and otherwise only logs.
 */
package com.selrovio.evverex_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.evverex.ui.ExternalUtil;

public class BootReceiver extends BroadcastReceiver {

	public boolean logEnabled;

	@Override public final void onReceive(Context context, Intent intent) {

		logEnabled = ExternalUtil.isDebuggable(context);

		if (logEnabled) logInfo("onReceive");

		SharedPreferences pref = context.getSharedPreferences("run", Context.MODE_PRIVATE);
		// "p1" defaults to false, so nothing restarts until it has been stored as true.
		if (pref.getBoolean("p1", false)) {
			WidgetService.sendCommand(context, 3, true);
		} else {
			if (logEnabled) logInfo("Not started. Do nothing");
		}
	}

	private void logInfo(String s) {
		Log.d("**evverex BootReceiver", s);
	}

}
