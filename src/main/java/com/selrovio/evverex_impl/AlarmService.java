/*
 * Sounds one alarm for each intent from showAlarm, on IntentService's worker thread, so a later
 * alarm waits until the current loop returns. It writes the alarm text into the "arm2b" path under
 * AlarmReceiver.lock, mirrors it in provider mode, and signals two watch packages. It then
 * computes the time limit, posts notification 1 and blocks in AlarmReceiver.runAlarmLoop. Both
 * notifications are cancelled at the end.
 */
package com.selrovio.evverex_impl;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.FileUtil;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.ExternalUtil;

import java.io.File;

public class AlarmService extends IntentService {

	/**
	 * Always 0. showAlarm reads it.
	 */
	public static final int defaultAlarmType;

	public boolean debugLog;

	static {
		defaultAlarmType = 0;
	}

	public AlarmService() { super("AlarmService"); }

	@Override
	public final void onHandleIntent(Intent intent) {

		final Context context = this.getApplicationContext();

		this.debugLog = ExternalUtil.isDebuggable(context);

		int command = intent.getIntExtra("p1", -1);
		// Without a command there is nothing to sound, so no file is written.
		if (command == -1) return;
		final String desc1 = intent.getStringExtra("p2");
		final String desc2 = intent.getStringExtra("p3");
		final String speech = intent.getStringExtra("p4");
		final String soundUri = intent.getStringExtra("p5");
		final File baFile = new File(intent.getStringExtra("p6"));

		synchronized (AlarmReceiver.lock) {
			try {
				FileUtil.writeText(baFile, intent.getStringExtra("p7"), false);
				if (debugLog) logInfo("saved:" + baFile.getAbsolutePath());

				if (ChizroidLinkProvider.shouldUseProvider(context)) {
					try {
						final File f = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm2");
						FileUtil.writeText(f, intent.getStringExtra("p7"), false);
						if (debugLog) logInfo("saved:" + f.getAbsolutePath());
					} catch (Exception e) {}
				}
			} catch(NoSpaceException nse) {
				// On a full disk it returns before any notification or sound.
				return;
			}
		}

		//ウォッチアプリにアラームを通知
		for (String pkg_name : new String[]{"com.selrovio.yt_watch_gn", "com.selrovio.evverex_wear"}) {
			final Intent it2 = new Intent("com.selrovio.evverex_g.ACT_ARM");
			it2.setPackage(pkg_name);
			context.sendBroadcast(it2);
		}

		if (debugLog) logInfo("type=" + command + ",desc1=" + desc1 + ",desc2=" + desc2);

		final long endTimestamp;
		{
			final long to = System.currentTimeMillis();

			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The lifetime is in seconds. "ALMLT" plus the command overrides "ALMLT", which
			// defaults to 60; 60 gives endTimestamp = now + 60000 ms. A parse failure keeps 60.
			int lt = 60;
			try {
				int def = Integer.parseInt(sp.getString("ALMLT", String.valueOf(60)));
				lt = Integer.parseInt(sp.getString("ALMLT" + command, String.valueOf(def)));
			} catch (NumberFormatException e) {}
			endTimestamp = to + lt * 1000;
		}
		// Passed to runAlarmLoop as its minimum argument.
		final int minimum = RecordStorage.getAlarmLoopCount(context, command);

		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(1);
		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(11);

		final long now = System.currentTimeMillis();
		boolean peekPop;
		// The "PANPOP" pref, default true, is read once and kept in RecordStorage.peekPopCache for
		// later alarms.
		final Boolean cachedPeekPop = RecordStorage.peekPopCache;
		if (cachedPeekPop != null) {
			peekPop = cachedPeekPop;
		} else {
			peekPop = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PANPOP", true);
			RecordStorage.peekPopCache = peekPop;
		}
		BackupUtils.showNotification(context, desc1, desc2, null, now,
						1, 1, peekPop, null, 0);

		// Returns only when isAlarmDone reports true.
		AlarmReceiver.runAlarmLoop(context, command, baFile, endTimestamp, speech, soundUri, minimum);

		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(1);
		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(11);
		if (debugLog) logInfo("finish");
	}

	private void logInfo(String s) {
		if (debugLog) {
			Log.d("**evverex AlarmService", s);
		}
	}
}
