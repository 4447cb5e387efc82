/*
 * Manages alarm state through marker files in the directory that getArmDir picks, and guards every
 * change to those files with the shared lock. An empty "arm2" file marks a pending alarm. "arm2b"
 * is the file that AlarmService writes while an alarm runs, and "arm3" collects the text of
 * stopped alarms. showAlarm creates "arm2" and starts AlarmService, which writes "arm2b" and
 * blocks in runAlarmLoop. The loop ends when isAlarmDone sees "arm2b" gone, the time limit passed
 * or enough shakes. stopAlarm, reached from onReceive or from that check, moves the "arm2" text
 * into "arm3" and removes "arm2b".
 */
package com.selrovio.evverex_impl;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.evverex.R;

import util.StringUtil;
import com.google.android.gms.internal.auth.l_2;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.ShakeDetector;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Set again on each onReceive from the app's debuggable state. logDebug reads it.
	 */
	public static boolean debugEnabled;
	/**
	 * Maps a key to the Boolean that isEnabled first read for it. Later calls return this value
	 * and do not read the prefs again.
	 */
	public static HashMap prefCache;
	/**
	 * Set from showAlarm's isRunning. While false, clearArmBackup(context, true) returns at once
	 * and leaves "arm2b" alone.
	 */
	public static boolean isAlarmActive = false;

	/**
	 * Shared with AlarmService, so that creating, deleting and reading the arm files never
	 * interleave between the receiver and the service thread.
	 */
	public static final Object lock = new Object();

	public static long lastTimestamp = 0;

	/**
	 * Names match the files that onReceive's two update actions pass to updateArmFiles.
	 */
	public static final String[] providerFileNames = {"arm1", "armr1", "armr2", "armr3"};
	/**
	 * The three files that cancelAlarms deletes.
	 */
	public static final String[] armAlarmFileNames = {"arm2", "arm2b", "arm3"};

	/**
	 * Fully resets alarm state. It cancels notifications 1 and 11, the ids AlarmService posts
	 * under, deletes "arm2", "arm3" and "arm2b" under the lock, and zeroes "p2", "p1" and "p5" in
	 * the alarmR prefs. It then removes the cached speech file.
	 */
	public static void cancelAlarms(Context context) {
		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(1);
		((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(11);

		final String armDir = getArmDir(context);
		final File armFile = new File(StringUtil.appendPath(StringUtil.createBuilder(armDir), File.separator, "arm2"));
		final File baFile = new File(armDir + File.separator + "arm3");
		final File armbFile = new File(armDir + File.separator + "arm2b");
		synchronized (lock) {
			// In provider mode a copy of "arm2" also lives in the primary evverex dir. It is
			// removed too, and any failure there is ignored.
			if (ChizroidLinkProvider.shouldUseProvider(context)) {
				try {
					final File f = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm2");
					f.delete();
				} catch (Exception e) {}
			}

			boolean result = armFile.delete();
			logDebug("del:" + armFile.getAbsolutePath() + ":" + result);

			result = baFile.delete();
			logDebug("del:" + baFile.getAbsolutePath() + ":" + result);

			result = armbFile.delete();
			logDebug("del:" + armbFile.getAbsolutePath() + ":" + result);
		}
		{
			// Three separate apply() calls. Each one queues its write to disk asynchronously.
			final SharedPreferences.Editor ed = getAlarmPrefs(context).edit();
			ed.putLong("p2", 0);
			ed.apply();
		}
		{
			final SharedPreferences.Editor ed = getAlarmPrefs(context).edit();
			ed.putLong("p1", 0);
			ed.apply();
		}
		{
			final SharedPreferences.Editor ed = getAlarmPrefs(context).edit();
			ed.putInt("p5", 0);
			ed.apply();
		}

		final String cacheDir = context.getCacheDir().getAbsolutePath();
		final File speechFile = new File(cacheDir, "speech");
		speechFile.delete();
		// Bumped after the speech file is deleted, in the same way runAlarmLoop's finally block
		// does it.
		SpeechService.instanceCount++;
	}

	/**
	 * Creates the pending marker and hands the alarm to AlarmService. desc1 is sent twice: as the
	 * notification text ("p2") and as the content AlarmService writes into the "arm2b" path
	 * ("p6").
	 */
	public static void showAlarm(final Context context, String desc1, String speech, int command, boolean isRunning) {

		isAlarmActive = isRunning;

		final String armDir = getArmDir(context);
		final File armFile = new File(StringUtil.appendPath(StringUtil.createBuilder(armDir), File.separator, "arm2"));
		final File armbFile = new File(armDir + File.separator + "arm2b");

		synchronized (lock) {
			try {
				// An existing "arm2b" means an alarm loop is already running. Returning here keeps
				// a second service call from starting.
				if (armbFile.exists()) return;	//待機中のバックアップファイルがあれば何もしない
				if (!armFile.exists()) {
					FileUtil.writeText(armFile, "", false);	//内容がからでも作成する

					if (ChizroidLinkProvider.shouldUseProvider(context)) {
						try {
							final File f = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm2");
							FileUtil.writeText(f, "", false);
							logDebug("saved:" + f.getAbsolutePath());
						} catch (Exception e) {}
					}
				}
			} catch (NoSpaceException nse) {
				// On a full disk the service is never started, so no notification or sound
				// follows.
				return;
			}
		}
		String desc2;
		// Commands 3 and 4 get an empty second line. Any other command gets text resolved from
		// R.string.ar_notify2.
		desc2 = (command == 3 ||
				command == 4)
				? ""
				: l_2.K(R.string.ar_notify2, context, null);

		// A channel that is turned off drops the speech. A null "p4" or "p5" later makes
		// runAlarmLoop skip speech or sound, because TextUtils.isEmpty(null) is true.
		boolean useSpeech = RecordStorage.isAlarmChannelEnabled(context, command);
		if (!useSpeech) {
			speech = null;
		}
		boolean useSound = RecordStorage.isAlarmEnabled(context, command);
		final String sound = useSound ? RecordStorage.getAlarmSpeech(context, command) : null;
		final int alarmType = AlarmService.defaultAlarmType;

		final Intent intent = new Intent(context, AlarmService.class);
		intent.putExtra("p1", command);
		intent.putExtra("p2", desc1);
		intent.putExtra("p3", desc2);
		intent.putExtra("p4", speech);
		intent.putExtra("p5", sound);
		intent.putExtra("p6", armbFile.getAbsolutePath());
		intent.putExtra("p7", desc1);
		context.startService(intent);
	}

	/**
	 * True while an alarm is pending ("arm2") or running ("arm2b").
	 */
	public static boolean hasArmFiles(Context context) {
		final String armDir = getArmDir(context);
		final File armFile = new File(StringUtil.appendPath(StringUtil.createBuilder(armDir), File.separator, "arm2"));
		final File armbFile = new File(armDir + File.separator + "arm2b");

		return armFile.exists() || armbFile.exists();
	}

	/**
	 * Only does anything in provider mode. Each name is fetched in turn: non-empty bytes are
	 * written over the file, and null or empty bytes delete it. An IOException ends the loop
	 * silently, so later names in the array keep their old files.
	 */
	public static void updateArmFiles(final Context context, final String[] filenames) {
		if (!ChizroidLinkProvider.shouldUseProvider(context)) return;

		final String armDir = getArmDir(context);

		try {
			for (String filename : filenames) {
				byte[] bytes = ExternalUtil.fetchCityData(context, filename);
				final File armFile = new File(armDir, filename);

				// The lock is held per file rather than across the whole fetch loop, so other
				// arm-file users wait at most for one write.
				synchronized (lock) {
					if (bytes != null && bytes.length != 0) {
						FileUtil.writeBytes(armFile, bytes, false);
						logDebug("saved:" + armFile.getAbsolutePath());
					} else {
						armFile.delete();
						logDebug("del:" + armFile.getAbsolutePath());
					}
				}
			}
		} catch (IOException e) {}
	}

	/**
	 * Deleting "arm2b" makes the running loop's next isAlarmDone call return true. The deletion
	 * time is stored as "p1" in the alarmR prefs. Nothing is recorded when the file was already
	 * gone.
	 */
	public static void clearArmBackup(final Context context, final boolean fromAlarm) {
		if (fromAlarm && !isAlarmActive) return;

		final File armbFile = new File(StringUtil.appendPath(StringUtil.createBuilder(getArmDir(context)), File.separator, "arm2b"));
		synchronized (lock) {
			if (armbFile.exists()) {
				boolean result = armbFile.delete();
				logDebug("del:" + armbFile.getAbsolutePath() + ":" + result);

				final long ts = System.currentTimeMillis();
				final SharedPreferences.Editor ed = getAlarmPrefs(context).edit();
				ed.putLong("p1", ts);
				ed.apply();
			}
		}
	}

	/**
	 * The file check comes first, so an alarm stopped elsewhere ends with no further side effects.
	 * A timeout or a shake limit stops it from here: an "armt" path is simply deleted, while any
	 * other path goes through stopAlarm. That removes the file, so later calls return true at the
	 * first check.
	 */
	public static boolean isAlarmDone(final Context context, final File armbFile, final long endTimestamp, final ShakeDetector shakeDetector, final int shakeCountMax) {
		if (!armbFile.exists()) return true;

		final File armtFile = new File(getArmDir(context), "armt");

		// && binds tighter than ||, so this is (limit set and passed) or (detector present and
		// shakes >= max). An endTimestamp of 0 or less disables the time limit.
		if (endTimestamp > 0 && System.currentTimeMillis() > endTimestamp
				|| shakeDetector != null && shakeDetector.number_of_shakes >= shakeCountMax) {
			if (armbFile.getAbsolutePath().equals(armtFile.getAbsolutePath())) {
				armtFile.delete();
			} else {
				stopAlarm(context);
			}
			return true;
		}

		return false;
	}

	/**
	 * Blocks the calling thread until the alarm is done. It starts a looping MediaPlayer for a
	 * non-empty sound URI, sets up the vibrator, the voice and an optional shake detector from the
	 * default prefs, then cycles vibration and sleep. info selects the per-command pref keys.
	 */
	public static void runAlarmLoop(final Context context, int info, final File armbFile, final long endTimestamp,
			String voice, String sound, int minimum) {

		MediaPlayer mp = null;
		if (!TextUtils.isEmpty(sound)) {
			final Uri uri = Uri.parse(sound);
			mp = new MediaPlayer();
			// Only IOException is caught. In that case playback is dropped and the alarm continues
			// without sound.
			try {
				mp.setDataSource(context, uri);
				mp.prepare();
				mp.setLooping(true);
				mp.start();
			} catch (IOException e) {
				mp.release();
				mp = null;
			}
			logDebug("PS:" + uri.toString() + ":" + (mp != null));
		}

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int vibrateMode = 1;
		try {
			// A per-command key overrides the global one, which defaults to 1. For info 2,
			// "ALMVM2" is read with the "ALMVM" value as fallback. If either parse fails,
			// vibrateMode stays 1.
			int defaultType = Integer.parseInt(sp.getString("ALMVM", String.valueOf(1)));
			vibrateMode = Integer.parseInt(sp.getString("ALMVM" + info, String.valueOf(defaultType)));
		} catch (NumberFormatException e) {}
		// No Vibrator is fetched for mode 0. vibratePattern returns before touching vb in that
		// case.
		Vibrator vb = (vibrateMode != 0 ? (Vibrator)(context.getSystemService(Context.VIBRATOR_SERVICE)) : null);

		final l_2 ss = TextUtils.isEmpty(voice) ? null
				: new l_2(context, 17);

		ShakeDetector shakeDetector = null;
		// Shake stopping is opt-in through "ALMUSS". Sensitivity comes from "ALMSST", or 16 when
		// that is missing or not a number.
		if (sp.getBoolean("ALMUSS", false)) {
			int sensitivity = 16;
			try {
				sensitivity = Integer.parseInt(sp.getString("ALMSST", String.valueOf(16)));
			} catch (NumberFormatException e) {}
			shakeDetector = new ShakeDetector(context, sensitivity);
		}

		int shakeCount = 3;
		try {
			shakeCount = Integer.parseInt(sp.getString("ALMSSC", String.valueOf(3)));
		} catch (NumberFormatException e) {}
		// The configured count is doubled before it is compared with number_of_shakes. The default
		// 3 gives 6.
		final int stopCount = shakeCount * 2;

		try {
			if (ss != null) {
				ss.R(voice, minimum);
			}

			// Done is checked before each pattern, after it and at the wait's midpoint, so a stop
			// is seen within half a wait. Example: mode 1 sleeps 800 ms inside vibratePattern and
			// returns 2000, giving two 1000 ms sleeps, about 2.8 s per cycle plus vibration time.
			while (!isAlarmDone(context, armbFile, endTimestamp, shakeDetector, stopCount)) {
				int vwait = vibratePattern(vb, vibrateMode);
				if (vwait == 0) {
					vwait = 1000;	//振動なしの場合の待機間隔
				}

				if (isAlarmDone(context, armbFile, endTimestamp, shakeDetector, stopCount)) break;

				SystemClock.sleep(vwait / 2);

				if (isAlarmDone(context, armbFile, endTimestamp, shakeDetector, stopCount)) break;

				SystemClock.sleep(vwait / 2);
			}
		} finally {
			// Runs even if the loop throws, for example vibratePattern's IllegalArgumentException.
			// Sound stops, the sensor listener is unregistered and the speech file is removed.
			if (mp != null) { mp.stop(); mp.release(); }
			if (shakeDetector != null) {
				final SensorManager sensorManager = shakeDetector.mgr;
				if (sensorManager != null) {
					sensorManager.unregisterListener(shakeDetector);
				}
				shakeDetector.mgr = null;
			}
			if (ss != null) {
				final String cacheDir = ((Context) ss.e).getCacheDir().getAbsolutePath();
				final File speechFile = new File(cacheDir, "speech");
				speechFile.delete();
				SpeechService.instanceCount++;
			}
		}

		logDebug("AF");
	}

	/**
	 * Plays one burst and blocks for its inner sleeps. It returns the wait before the next burst:
	 * mode 1 gives three 100 ms pulses with 600 and 200 ms gaps and returns 2000; mode 2 gives two
	 * pulses and returns 1000; mode 3 gives three pulses 200 ms apart and returns 500. vb must be
	 * non-null for modes 1 to 3.
	 */
	public static int vibratePattern(Vibrator vb, int vibrateMode) {
		if (vibrateMode == 0) {
			return 0;
		} else if (vibrateMode == 1) {
			vb.vibrate(100);
			SystemClock.sleep(600);
			vb.vibrate(100);
			SystemClock.sleep(200);
			vb.vibrate(100);
			return 2000;
		} else if (vibrateMode == 2) {
			vb.vibrate(100);
			SystemClock.sleep(200);
			vb.vibrate(100);
			return 1000;
		} else if (vibrateMode == 3) {
			vb.vibrate(100);
			SystemClock.sleep(200);
			vb.vibrate(100);
			SystemClock.sleep(200);
			vb.vibrate(100);
			return 500;
		} else {
			throw new IllegalArgumentException(StringUtil.concatWithInt("vm=", vibrateMode));
		}
	}

	/**
	 * Ends the alarm under the lock. The provider mirror is deleted, the "arm2" text is appended
	 * to "arm3" before "arm2" is deleted, and then "arm2b" is cleared whatever isAlarmActive says.
	 */
	public static void stopAlarm(final Context context) {
		logDebug("stopAlarm");

		final String armDir = getArmDir(context);
		final File armFile = new File(StringUtil.appendPath(StringUtil.createBuilder(armDir), File.separator, "arm2"));
		final File baFile = new File(armDir + File.separator + "arm3");

		synchronized (lock) {
			if (ChizroidLinkProvider.shouldUseProvider(context)) {
				try {
					final File f = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm2");
					f.delete();
				} catch (Exception e) {}
			}

			if (armFile.exists()) {
				String oldStr = FileUtil.readFileText(armFile);

				final File baFileNew = baFile;
				try {
					FileUtil.appendText(baFileNew, oldStr);
				} catch(NoSpaceException nse) { throw new RuntimeException(nse); }

				boolean result = armFile.delete();
				logDebug("del:" + armFile.getAbsolutePath() + ":" + result);
			}

			// clearArmBackup synchronizes on the same lock. Java monitors are re-entrant, so this
			// nested entry does not block.
			clearArmBackup(context, false);
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		debugEnabled = ExternalUtil.isDebuggable(context);

		logDebug("onReceive");
		// The two update actions only refresh provider files. Any other intent, or a null one,
		// stops the current alarm.
		if (intent != null && ACTION_ARM_UPD.equals(intent.getAction())) {
			updateArmFiles(context, new String[]{"arm1"});

		} else if (intent != null && ACTION_RARM_UPD.equals(intent.getAction())) {
			updateArmFiles(context, new String[]{"armr1", "armr2", "armr3"});

		} else {
			stopAlarm(context);
		}
	}

	/**
	 * Provider mode uses the app-private "alarmCache" dir, and any other mode uses the primary
	 * evverex dir. Every arm path is built from this result, so a change of mode changes where
	 * existing files are looked for.
	 */
	public static String getArmDir(Context context) {
		return ChizroidLinkProvider.shouldUseProvider(context) ?
				context.getDir("alarmCache", Context.MODE_PRIVATE).getAbsolutePath()
				: SdCardManageAct.getPrimaryEvverexDir();
	}

	/**
	 * The arrival alarm list of ArrivalAlarmListAct is the "arm1" file in the shared evverex dir, the
	 * dir getArmDir uses outside provider mode. One alarm a line, as the list's CSV import and export
	 * write it: latitude*1E6, longitude*1E6, name, radius, ringtone URI, memo. Lines with fewer than
	 * three cells, an empty name or a bad number are skipped. The list returned can be changed.
	 */
	public static List<AlarmItem> load() {
		final File armFile = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm1");
		final List<AlarmItem> list = new ArrayList<AlarmItem>();
		final String data;
		synchronized (lock) {
			// A missing file gives an empty list.
			if (!armFile.exists()) return list;
			data = FileUtil.readFileText(armFile);
		}
		// A blank line yields fewer than three cells and is dropped by the check below.
		for (String line : TextUtils.split(data, "\n")) {
			final String[] cells = TextUtils.split(line.trim(), ",");
			if (cells.length < 3 || TextUtils.isEmpty(cells[2])) continue;
			try {
				final AlarmItem a = new AlarmItem();
				// Coordinates are stored as integer micro-degrees. "35681236" becomes about
				// 35.681236, because a float keeps roughly seven significant digits.
				a.latitude = Integer.parseInt(cells[0]) / 1E6f;
				a.longitude = Integer.parseInt(cells[1]) / 1E6f;
				a.name = cells[2];
				// Optional cells that are absent leave the AlarmItem defaults in place.
				if (cells.length > 3) a.radius = Integer.parseInt(cells[3]);
				if (cells.length > 4) a.ringtoneUri = cells[4];
				if (cells.length > 5) a.note = cells[5];
				list.add(a);
			} catch (NumberFormatException e) {
				logDebug("skip:" + line);
			}
		}
		return list;
	}

	/**
	 * Replaces the "arm1" list with the given alarms, in load's format. A full disk is only logged.
	 */
	public static void save(List<AlarmItem> list) {
		final File armFile = new File(SdCardManageAct.getPrimaryEvverexDir(), "arm1");
		synchronized (lock) {
			try {
				ArrivalAlarmListAct.writeCsv(list, armFile);
				logDebug("saved:" + armFile.getAbsolutePath());
			} catch (NoSpaceException e) {
				logDebug("save failed:" + e.getMessage());
			}
		}
	}

	public static void logDebug(final String s) {
		// Logs when either this receiver's flag or MainAct.debug is set.
		if (debugEnabled || MainAct.debug) {
			Log.d("**evverex AlarmReceiver", s);
		}
	}

	/**
	 * Returns a cached flag from the alarmR prefs. Every key defaults to true except "p14", which
	 * defaults to false.
	 */
	public static boolean isEnabled(final Context context, final String key) {
		if (prefCache == null) prefCache = new HashMap();

		Object result = prefCache.get(key);
		if (result != null) return ((Boolean)result);

		boolean defaultBoolean = !"p14".equals(key);

		boolean v = getAlarmPrefs(context).getBoolean(key, defaultBoolean);
		prefCache.put(key, Boolean.valueOf(v));

		return v;
	}

	public static SharedPreferences getAlarmPrefs(final Context context) {
		// Holds the "p1", "p2" and "p5" values that cancelAlarms and clearArmBackup write.
		return context.getSharedPreferences("alarmR", Context.MODE_PRIVATE);
	}

	/**
	 * Matched in onReceive. Any other action stops the alarm.
	 */
	private static final String ACTION_ARM_UPD  = "com.selrovio.chizroid.ARM_UPD";
	private static final String ACTION_RARM_UPD = "com.selrovio.chizroid.RARM_UPD";
}
