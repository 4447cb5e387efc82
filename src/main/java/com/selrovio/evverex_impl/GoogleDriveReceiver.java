/*
 * Relays the service's Drive broadcasts to MainAct: GDR_UPDATE shows the text from extra p1, and
 * GDR_FINISH dismisses and clears the activity's Drive dialog.
 */
package com.selrovio.evverex_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.evverex.ui.ExternalUtil;

public class GoogleDriveReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (ExternalUtil.isDebuggable(context)) Log.d("**evverex GDReceiver", "onReceive");
		// Acts only when the receiving context is a MainAct, since both actions call into that
		// activity.
		if (intent==null || !(context instanceof MainAct)) return ;
		
		if ("com.selrovio.evverex.GDR_UPDATE".equals(intent.getAction())) {
			((MainAct)context).showDriveMessage(intent.getStringExtra("p1"));
		} else if ("com.selrovio.evverex.GDR_FINISH".equals(intent.getAction())) {
			final MainAct act=(MainAct) context;
			if (act.driveDialog!=null && act.driveDialog.isShowing()) {
				act.driveDialog.dismiss();
			}
			act.driveDialog=null;
		}
	}
}
