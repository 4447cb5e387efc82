/*
 * Shows a progress notification when created. On each start it passes the integer extra "P1", or 0
 * when it is missing, to WidgetInvokeAct.dispatchCommand. On Lollipop or later it calls
 * stopForeground(true) after dispatch, even when dispatch throws, and every start returns
 * START_STICKY.
 */
package com.selrovio.evverex_impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selrovio.evverex.R;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.DisconnectRunnable;
import app.evverex.ui.PrefStore;
import app.evverex.ui.RecordStorage;

public class RecordProviderService extends Service {

	/**
	 * Set in onCreate, which runs before any onStartCommand.
	 */
	public Context appContext;

	@Override
	public final void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		try {
			BackupUtils.showNotification(appContext,
					getString(R.string.app_name),
					getString(R.string.gdbs_progress),
					"", System.currentTimeMillis(), R.layout.main, 0,
					RecordStorage.isPopEnabled(appContext), this, 0);
		} catch (Throwable e){
			// a failing notification is ignored
		}
	}
	
    @Override
    public final IBinder onBind(Intent arg1) {
        return null;
    }

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
    	try {
			int command = intent.getIntExtra("P1", 0);
			WidgetInvokeAct.dispatchCommand(appContext, command, new DisconnectRunnable(1));
		} catch (Throwable e){
			if (PrefStore.isLollipopOrLater) {
				stopForeground(true);
				return START_STICKY;
			}
		}
		if(PrefStore.isLollipopOrLater) stopForeground(true);
	    return START_STICKY;
	}
}
