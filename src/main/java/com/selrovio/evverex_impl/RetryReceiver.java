/*
 * Logs in debuggable builds and calls Receive.registerNextTask with a null second argument for
 * every broadcast it receives.
 */
package com.selrovio.evverex_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.evverex.ui.ExternalUtil;

public class RetryReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context ctx, Intent intent) {
		if (ExternalUtil.isDebuggable(ctx)) Log.d("**evverex RetryReceiver", "onReceive");
		Receive.registerNextTask(ctx, null);
	}

}
