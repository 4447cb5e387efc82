/*
 * Gathers static helpers for an app that keeps two rotating auto-backup slot files, posts workout
 * notifications with an optional mirrored copy for a paired wearable, and resolves or creates
 * folders through the Storage Access Framework. Backup location depends on the "p3" flag in the
 * "autobackupC" preferences, which migrateBackupPrefs sets, so migration must run before the
 * directory is resolved. getBackupFile picks the newer slot, and the restore, import and
 * auto-restore dialogs all read that choice. Notification throttling shares the three static
 * "last" fields across calls, and checkSafHelper shares the cached helper under the class lock.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChizroidLinkProvider;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.SdCardManageAct;
import com.selrovio.evverex_impl.WidgetInvokeAct;
import com.google.android.gms.internal.auth.l_2;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import saf.SafQueryHelper;
import tasks.DispatchTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Static helpers for auto backup, notifications, SAF folders and dialogs.
 */
public abstract class BackupUtils {

	/**
	 * Earliest time in milliseconds at which a wearable notification of the same type may post
	 * again; set 30 seconds ahead each time one is posted.
	 */
	public static long lastThrottleTime;
	public static int lastNotifyType;
	/**
	 * Holds TextUtils.isEmpty(_subm) of the last post, so it is true when that subtitle was empty.
	 */
	public static boolean lastHasText;
	/**
	 * Created lazily by checkSafHelper and reused for every later call.
	 */
	public static androidx.preference.c cachedHelper;
	public static final Object LOCK = new Object();

	/**
	 * Starts a new unreferenced thread on each call, so repeated calls run the task concurrently.
	 */
	public static void startBackgroundThread(final Context _con) {
		final Thread worker = new Thread(new VibrateToastTask(_con, 2));
		worker.start();
	}

    /**
     * Migration runs first because getBackupDir reads the "p3" flag it may set.
     */
    public static void restoreAutoBackup(final Context con) {
		migrateBackupPrefs(con);

		final WorkoutExportTask task = new WorkoutExportTask(con, true);
		final String bkDir = getBackupDir(con);
		final File f0 = new File(bkDir, "autobackup0");
		final File f1 = new File(bkDir, "autobackup1");
		// pick the slot that does not hold the latest backup
		File restoreFile;
		// Slot choice: both exist and f0 is newer gives f1; only f0 exists gives f1; only f1
		// exists or neither exists gives f0. The task's backupDir therefore always gets the slot
		// that is not the newest, while altDir gets the newest from getBackupFile.
		if ((f0.exists() || f1.exists()) && (f0.exists() && f1.exists() ? f0.lastModified() > f1.lastModified() : f0.exists()))
			restoreFile = f1;
		else restoreFile = f0;

		final File altFile = getBackupFile(con);
		task.backupDir = restoreFile;
		task.altDir = altFile;
		task.execute(new Void[0]);

		// commit writes synchronously, so "p2" is 0 before this method returns.
		getBackupPrefs(con).edit().putInt("p2", 0).commit();

		final File oldf = new File(con.getDir("abc", 0), "ui");
		if (oldf.exists()) oldf.delete();
	}

	/**
	 * Posts the handheld notification, or makes it the foreground notification when a service is
	 * passed, and adds a second grouped copy when the wearable companion package is installed.
	 * Types 1 and 3 are never throttled.
	 */
	public static void showNotification(final Context _con, final String _tit, final String _msg, final String _subm, final long _when, final int _notid, final int _type, final boolean _show_big,
								 final Service fgForegroundService,
								 final int data_icon_res) {
		final boolean is_wear = ExternalUtil.isPackageInstalled(_con, "com.google.android.wearable.app");
		if (is_wear) {
			final long nowTime = System.currentTimeMillis();
			if (fgForegroundService == null && _type != 1 && _type != 3) { // [1]do not throttle alarm
				// Example: a type 0 post with an empty subtitle at t=0 sets the window to 30000;
				// another type 0 post with an empty subtitle at t=10000 returns here, and one at
				// t=31000 goes through.
				if (_type == lastNotifyType && TextUtils.isEmpty(_subm) == lastHasText && nowTime < lastThrottleTime) {
					return;
				}
			}

			// Type 1 never moves the window, so posting it cannot suppress or release a following
			// type 0 or 2 notification.
			if (_type != 1) { // [1]do not update state
				lastThrottleTime = nowTime + 30000L;
				lastNotifyType = _type;
				lastHasText = TextUtils.isEmpty(_subm);
			}
		}

		final NotificationCompat.Builder noti = buildNotification(_con, _tit, _msg, _subm, _when, _type, _show_big, is_wear); // "noti" is for handheld
		// The handheld copy is the group summary and the wearable copy is a group member under the
		// same key, so both are linked.
		final String clist_id = (_type == 1 ? "ngy_a" : "ngy_m");

		if (is_wear) {
			noti.setGroup(clist_id);
			noti.setGroupSummary(true);
		}

		if (data_icon_res != 0) {
			noti.setSmallIcon(data_icon_res);
		}

		if (fgForegroundService != null) {
			Notification n = noti.build();
			// On API 31+ the built notification is rebuilt so the foreground service shows it
			// immediately instead of after the system's deferral.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				n = Notification.Builder.recoverBuilder(_con, n).setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
			}

			// Without the Lollipop flag no foreground call is made and nothing is posted for the
			// service.
			if (PrefStore.isLollipopOrLater) fgForegroundService.startForeground(_notid, n);
		} else {
			Notification n = noti.build();
			((NotificationManager) _con.getSystemService(Context.NOTIFICATION_SERVICE)).notify(_notid, n);
		}

		if (is_wear) {
			final NotificationCompat.Builder wear_noti = buildNotification(_con, _tit, _msg, _subm, _when, _type, _show_big, is_wear);

			// Only type 0 gets the stop action, and its RemoteInput offers the OK and Cancel
			// labels as fixed choices under the key "S1".
			if (_type == 0) {
				Intent intent = new Intent(_con, WidgetInvokeAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("CMD", 10);
				PendingIntent pi = PendingIntent.getActivity(_con, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

				// for Wear
				final HashSet<String> types = new HashSet<>();
				final Bundle bundle = new Bundle();
				final String stop_label = _con.getString(R.string.su_stop);
				final String[] conf_ok = { _con.getString(R.string.dialog_ok), _con.getString(R.string.dialog_cancel) };
				final RemoteInput extras = new RemoteInput.Builder("S1").setLabel(stop_label).setChoices(conf_ok).build();
				NotificationCompat.Action.Builder sbtn = new NotificationCompat.Action.Builder(R.drawable.wid_stop, _con.getString(R.string.su_stop), pi);
				sbtn.addRemoteInput(extras);
				NotificationCompat.Action cmp_n = sbtn.build();
				wear_noti.addAction(cmp_n);
			}

			wear_noti.setOngoing(false); // the Wear notification is not ongoing
			wear_noti.setGroup(clist_id);
			wear_noti.setGroupSummary(false);

			((NotificationManager) _con.getSystemService(Context.NOTIFICATION_SERVICE)).notify((_notid == 1 ? 11 : 10) , wear_noti.build());
		}
	}

    /**
     * Builds a notification on a channel chosen by mp: 1 gives "nc2", 3 gives "nc3b", any other
     * value gives "nc1". The action button and tap target also depend on mp.
     */
    public static NotificationCompat.Builder buildNotification(final Context context, final String _tit, final String _msg,
                                                  final String _subm, final long _when, final int mp, final boolean _show_big, final boolean is_wear) {
        final String clist_id = (mp == 1 ? "nc2" : (mp == 3 ? "nc3b" : "nc1"));

        NotificationCompat.Builder rt = new NotificationCompat.Builder(context, clist_id);

        rt.setSmallIcon(R.drawable.icon);
        rt.setContentTitle(_tit);
        // Example: subtitle "5km" and message "Running" give "5km.Running"; a null subtitle gives
        // just "Running".
        rt.setContentText((_subm == null ? "" : _subm + ".") + _msg);
        rt.setWhen(_when);
        rt.setPriority(1); // high priority

        // keep the notification ongoing
        if (PrefStore.isLollipopOrLater) {
            rt.setOngoing(true);
        }

        if (mp == 0) {
            Intent intent2 = new Intent(context, Receive.class);
            intent2.setAction("com.selrovio.evverex.ACT_PAUSE");
            // On a wearable the intent is mutable because RemoteInput results are filled into it;
            // otherwise it stays immutable.
            PendingIntent pause_send_intent2 = PendingIntent.getBroadcast(context, 1, intent2, (is_wear ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE) | PendingIntent.FLAG_CANCEL_CURRENT);

            // The label carries the pause length from GpsCache, and on a wearable the choices come
            // from its comma-separated pause list, e.g. "5,10,30" gives three choices.
            final String stopb = context.getString(R.string.su_notify_pause, GpsCache.getLastPauseMinutes(context));
            NotificationCompat.Action.Builder pbtn = new NotificationCompat.Action.Builder(R.drawable.pause, stopb, pause_send_intent2);
            if (is_wear) {
                final String[] choices = TextUtils.split(GpsCache.getPauseTimerList(context), ",");
                final HashSet<String> types = new HashSet<>();
                final Bundle bundle = new Bundle();
                final RemoteInput extras = new RemoteInput.Builder("S1").setLabel(context.getString(R.string.ma_pause)).setChoices(choices).build();
                pbtn.addRemoteInput(extras);
            }
            NotificationCompat.Action cmp_n = pbtn.build();
            rt.addAction(cmp_n);
        } else if (mp == 1) {
            PendingIntent pend_stop = PendingIntent.getBroadcast(context, 0, new Intent("com.selrovio.chizroid.ACT_AS"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rt.addAction(R.drawable.soundplay_r, context.getString(R.string.su_notify_stopalarm), pend_stop);
        } else if (mp == 2) {
            Intent intent2 = new Intent(context, Receive.class);
            intent2.setAction("com.selrovio.evverex.ACT_RESUME");
            PendingIntent resume_send_intent = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rt.addAction(R.drawable.restart_ball, context.getString(R.string.ma_restart), resume_send_intent);
        }

        PendingIntent pend_d;
        // Types 0, 2 and 3 open MainAct on tap, while type 1 and any other value tap into a
        // broadcast to Receive with the "dummy" action.
        if (mp == 0 || mp == 2 || mp == 3) {
            pend_d = PendingIntent.getActivity(context, 0, new Intent(context, MainAct.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            final Intent di = new Intent(context, Receive.class);
            di.setAction("com.selrovio.chizroid.dummy");
            pend_d = PendingIntent.getBroadcast(context, 0, di, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        rt.setContentIntent(pend_d);

        // A full-screen intent is attached only when requested and the API is 21 or later.
        if (Build.VERSION.SDK_INT >= 21 && _show_big) {
            PendingIntent pend_d2 = PendingIntent.getBroadcast(context, 0, new Intent(context, Receive.class).setAction("com.selrovio.chizroid.dummy"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rt.setFullScreenIntent(pend_d2, true);
        }

        // vibrate on Wear only in SOUND notification
        if (is_wear && mp == 1) rt.setVibrate(new long[] { 0L, 500L, 250L, 500L, 250L, 1000L });

        return rt;
    }

	/**
	 * Returns the dialog unshown, as a spinner with an empty title that does not close on an
	 * outside touch.
	 */
	public static DetachAwareProgressDialog createProgressDialog(Activity a, String m) {
		DetachAwareProgressDialog dialog = new DetachAwareProgressDialog(a);
		dialog.setTitle("");
		dialog.setMessage(m);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Builds the launcher's install-shortcut broadcast extras; the icon is resolved as a resource
	 * of icon_con's package, and the caller must send the intent.
	 */
	public static Intent createShortcutIntent(int icon_res, Context icon_con, Intent ci, String name) {
		Intent shintent = new Intent();
		{
			shintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, ci);
			shintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
					icon_con,
					icon_res);
			shintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			shintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		}

		return shintent;
	}

	/**
	 * Runs once on API 29+: the "p4" marker keeps later calls from setting "p3" again, and "p3"
	 * moves backups to the app's own directory.
	 */
	public static void migrateBackupPrefs(Context con) {
		if (Build.VERSION.SDK_INT >= 29) { // switch to the app's own backup dir once
			if (!getBackupPrefs(con).getBoolean("p4", false)) {
				SharedPreferences.Editor e = con.getSharedPreferences("autobackupC", 0).edit();
				e.putBoolean("p3", true);
				e.putBoolean("p4", true);
				e.commit();
			}
		}
	}

	/**
	 * When "p3" is set, uses the external files directory, or the internal "autoback" directory
	 * when external storage is unavailable, creating it if missing. Otherwise uses the shared
	 * evverex directory from SdCardManageAct.
	 */
	public static String getBackupDir(Context con) {
		if (getBackupPrefs(con).getBoolean("p3", false)) {
			File fl = con.getDir("autoback", 0);
			File l2 = con.getExternalFilesDir(null);
			if (l2 != null) fl = l2;
			if (!fl.exists()) { fl.mkdirs(); }
			return fl.getAbsolutePath();
		} else {
			return SdCardManageAct.getPrimaryEvverexDir();
		}
	}

	// returns the slot holding the latest backup
	public static File getBackupFile(Context con) {
		final String bkDir = getBackupDir(con);
		final File f0 = new File(bkDir, "autobackup0");
		final File f1 = new File(bkDir, "autobackup1");
		// Example: both exist with f0 modified at 100 and f1 at 200 gives f1; a tie also gives f1;
		// when neither exists, f1 is returned even though it is missing.
		if ((!f0.exists() && !f1.exists()) || (f0.exists() && f1.exists() && f0.lastModified() <= f1.lastModified()) || (!f0.exists() && f1.exists()))
			return f1;
		else return f0;
	}

	/**
	 * Returns null when the newest slot has no file yet, so callers can tell "no backup" from a
	 * timestamp.
	 */
	public static Long getBackupModifiedTime(Context con) {
		File f3 = getBackupFile(con);
		if (!f3.exists()) return null;
		else return f3.lastModified();
	}

	/**
	 * Resolves the saved tree URI for pref_key and wraps the tree's root document. Every path
	 * segment except the last is found or created as a folder beneath it, so the last segment is
	 * treated as a file name.
	 */
	public static l_2 findSafDocument(Context app, String pref_key, String pour_friendlypath) {
		final l_2 tree, doc;

		Uri tree_uri = getSavedUri(app, pref_key);

		if (Build.VERSION.SDK_INT >= 21) {
			tree = new l_2(12, app,
					DocumentsContract.buildDocumentUriUsingTree(tree_uri, DocumentsContract.getTreeDocumentId(tree_uri))
			);
		} else {
			tree = null;
		}

		// 下位ソルダがあれば作る
		final String[] ki_a = pour_friendlypath.split(File.separator);
		// A single-segment path such as "track.gpx" needs no folders and returns the root itself.
		if (ki_a.length == 1) {
			return tree;
		} else {
			final String[] pa_a = new String[ki_a.length - 1];
			// Example: "a/b/c.gpx" keeps "a" and "b" as the folders to walk.
			System.arraycopy(ki_a, 0, pa_a, 0, pa_a.length); // skip last item
			doc = makeFoldersSAF(tree, pa_a);

			return doc;
		}
	}

	/**
	 * Walks the folder names one level at a time from the given document. At each level it lists
	 * the children, descends into the first child whose display name matches, and otherwise
	 * creates a directory with that name.
	 */
	private static l_2 makeFoldersSAF(final l_2 doc, final String[] ki_a) {
		l_2 rt = doc;
		// The code reads field e as the Context and field f as the document Uri.
		Context c = (Context) rt.e;
		final ContentResolver resolver = c.getContentResolver();
		Uri hit_uri = (Uri) rt.f;
		for (String ki : ki_a) {
			Cursor cursor = null;
			boolean found = false;
			try {
				try {
					Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(hit_uri,
							DocumentsContract.getDocumentId(hit_uri));
					SafQueryHelper.log("query start");
					cursor = resolver.query(childrenUri, SafQueryHelper.DOCUMENT_PROJECTION, null, null, null);
					SafQueryHelper.log("query finish");
					while (cursor.moveToNext()) {
						// Column 0 is read as the document id and column 1 as the display name,
						// following the order of SafQueryHelper.DOCUMENT_PROJECTION.
						final String docId = cursor.getString(0);
						final String name = cursor.getString(1);
						if (ki.equals(name)) {
							found = true;
							hit_uri = DocumentsContract.buildDocumentUriUsingTree(hit_uri, docId);
							break;
						}
					}
				} finally {
					// The cursor is closed before any folder is created, even when matching
					// throws.
					if (cursor != null) SafQueryHelper.closeQuietly(cursor);
				}

				if (!found) {
					try {
						hit_uri = DocumentsContract.createDocument(c.getContentResolver(), hit_uri, "vnd.android.document/directory", ki);
					} catch (FileNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
				rt = new l_2(12, c, hit_uri);
			} catch (Exception e) {
				// any failure while walking the folders gives no document
				return null;
			}
		}

		return rt;
	}

	public static String getFileNameFromUri(Uri uri) {
		final String tmp = new File(uri.toString()).getName();
		try {
			return URLDecoder.decode(tmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the "p2", "p3" and "p4" flags used by the backup helpers.
	 */
	public static SharedPreferences getBackupPrefs(final Context con) {
		return con.getSharedPreferences("autobackupC", Context.MODE_PRIVATE); // note: use private prefs only
	}

	public static void showImportDialog(final Activity act, final boolean is_app_start, final boolean is_autoback_import, final Runnable after_restored, final boolean is_gdrive_import, final UiTask gdi_finish) {

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
		// The date shown is the modification time of the newest slot, formatted like "2024/3/5
		// 09:07".
		final String dt_str = sdf.format(new Date(getBackupFile(act).lastModified()));

		final String conf_msg = (is_app_start ? act.getString(R.string.abc_import_dt2, dt_str) :
				act.getString(is_autoback_import ? R.string.abc_import_dt1b : R.string.abc_import_dt1, dt_str) );

		// A cloud import skips the confirmation dialog and starts the task at once, with
		// gdi_finish as its completion callback.
		if (is_gdrive_import) { // start immediately!
			final GDriveImportTask task = new GDriveImportTask(act, null, is_app_start);
			task.isGdriveImport = true;
			task.onFinished = gdi_finish;
			task.execute();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(act);
			alert.setTitle(R.string.gdi_load_dt);
			alert.setMessage(conf_msg);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setPositiveButton(R.string.dialog_ok, new ConfirmSaveListener(after_restored, act, is_app_start, gdi_finish));
			alert.setNegativeButton(R.string.dialog_cancel, new ClickHandler(0));
			alert.show();
		}
	}

	/**
	 * Acts only when the "FENG" preference is set or the current locale equals Locale.ENGLISH
	 * exactly, which does not match "en_US". It then switches to English, or back to the system
	 * locale when the preference is off.
	 */
	public static void applyLocale(Activity a) {

		if (PreferenceManager.getDefaultSharedPreferences(a).getBoolean("FENG", false)
				|| a.getBaseContext().getResources().getConfiguration().locale.equals(Locale.ENGLISH) ) {
			// English is requested or currently applied
		} else {
			return;
		}
		Locale locale;
		if (PreferenceManager.getDefaultSharedPreferences(a).getBoolean("FENG", false)) locale = Locale.ENGLISH;
		else locale = Resources.getSystem().getConfiguration().locale;
		Locale current = a.getBaseContext().getResources().getConfiguration().locale;
		// Comparing only languages avoids rewriting the configuration when just the country
		// differs, e.g. "en_GB" against "en".
		if (locale.getLanguage().equals(current.getLanguage())) return;

		Locale.setDefault(locale);

		Configuration config = a.getBaseContext().getResources().getConfiguration();
		config.locale = locale;
		a.getBaseContext().getResources().updateConfiguration(config, a.getBaseContext().getResources().getDisplayMetrics());
	}

	public static boolean isAirplaneModeOn(Context c) {
		return Settings.System.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean hasMultipleBackupFiles(final Context context) {
		File point = getBackupFile(context);

		// listFiles is non-null only for a directory, so this is true only when the newest slot
		// path is a directory with at least two entries.
		return (point.exists() && point.listFiles() != null && point.listFiles().length > 1);
	}

	/**
	 * True while the screen is on (the device is interactive).
	 */
	public static boolean isScreenOn(Context c) {
		return ((android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public static boolean isDialogDismissed(Dialog d) {
		// A null dialog counts as dismissed.
		return (d == null || !d.isShowing());
	}

	/**
	 * Synchronized so that concurrent first calls create only one cached helper; the API level
	 * chooses its constructor argument.
	 */
	public static synchronized boolean checkSafHelper(final Context context) {
		if (cachedHelper != null) {
			return cachedHelper.l(context);
		}

		cachedHelper = Build.VERSION.SDK_INT >= 20 ? new androidx.preference.c(
				18
		) : new androidx.preference.c(
				19
		);

		return cachedHelper.l(context);
	}

	public static Uri getSavedUri(Context con, String pref_key) {
		String treeuri_str = con.getSharedPreferences("SCMA_SF", Context.MODE_PRIVATE)
				.getString(pref_key, "");
		// A missing or empty preference yields null rather than an empty URI.
		return (TextUtils.isEmpty(treeuri_str) ? null : Uri.parse(treeuri_str));
	}

	/**
	 * A cancelled picker leaves the stored URI untouched; an OK result with no data stores "",
	 * which getSavedUri later reads as null.
	 */
	public static void saveSafUri(int resultCode, final Context context, final Intent resultData, String pref_key) {
		if (resultCode != Activity.RESULT_OK) return;
		final Uri uri = resultData.getData();

		if (uri != null) {
			if (Build.VERSION.SDK_INT >= 21) {
				new androidx.preference.c(
						10
				).p(context.getContentResolver(), uri);
			} else {
				new androidx.preference.c(
						9
				).p(context.getContentResolver(), uri);
			}
		}

		{
			final SharedPreferences sp = context.getSharedPreferences("SCMA_SF", Context.MODE_PRIVATE);
			final SharedPreferences.Editor e = sp.edit();
			e.putString(pref_key, uri == null ? "" : uri.toString());
			// apply writes asynchronously, but the in-memory value is visible to getSavedUri at
			// once.
			e.apply();
			String msg = "SAF fixed:" + uri;
            if (MainAct.debug)
			    Log.d("**evverex SafUtil", msg);
		}
	}

    /**
     * Returns the response body, or null when the post throws IOException; the error text is
     * logged only in debug builds.
     */
    public static String postRequest(final String url, final String str, HashMap gas) {
        String res;
        try {
            String r = TrackExporter.postFormData(url, str, gas);
            res = r;
            if (KukanAct.debugEnabled) { final String m = "post:r=".concat(r); if (KukanAct.debugEnabled) Log.d("**evverex GsiAltApi", m); }
        } catch (IOException e) {
            res = e.toString();
            if (KukanAct.debugEnabled) { final String m = res; if (KukanAct.debugEnabled) Log.d("**evverex GsiAltApi", m); }
            res = null;
        }

        return res;
    }

	public static void setupButton(final Activity ac, View btn1, String act, IntentHandler ikaiHandler) {
		// The button is shown only on API 21+, where the listener's action can run.
		btn1.setVisibility(Build.VERSION.SDK_INT >= 21 ? View.VISIBLE : View.GONE);
		btn1.setOnClickListener(new ActionClickListener(ac, act, ikaiHandler));
	}

    /**
     * Returns true when a dialog was shown that will decide what happens next, and false when the
     * caller should continue itself. Existing records end the check at once with false.
     */
    public static boolean checkAutoRestore(final Activity act, final Runnable finish_act) {
        if (!RecordStorage.loadMetaMap(act).isEmpty()) return false;

        // On API 29+ the provider-based restore is offered first; if it is not offered and there
        // are not multiple backup files, finish_act runs immediately.
        if (Build.VERSION.SDK_INT >= 29) { // if BK resource exists, prompt AutoRestore dialog
            if (showAutoBackupDialog(act)) return true;
            if (!hasMultipleBackupFiles(act)) {
                finish_act.run();
                return false;
            }
        } else {
            // Below API 29 the provider dialog is tried only when there are not multiple backup
            // files; with multiple files the restore prompt below is shown directly.
            if (!hasMultipleBackupFiles(act)) return showAutoBackupDialog(act);
        }

        AlertDialog.Builder alert7 = new AlertDialog.Builder(act);
        alert7.setTitle(R.string.dialog_confirm);
        alert7.setMessage(R.string.abc_restoreauto);
        alert7.setIcon(android.R.drawable.ic_dialog_info);
        alert7.setPositiveButton(R.string.dialog_yes, new MenuActionListener(act, 0));
        alert7.setNegativeButton(R.string.dialog_no, new RunnableClickListener(finish_act, 0));
        // Cancelling the dialog routes to the same finish_act as the No button.
        alert7.setOnCancelListener(new CancelDispatcher(0, finish_act));
        alert7.show();

        return true;
    }

    public static boolean showAutoBackupDialog(final Activity act) {
        byte[] stri = _readProviderBytes(act, "existautobkzip");
        // Only the exact payload "1" counts, decoded with the platform default charset; null,
        // empty or any other content shows nothing.
        if (stri != null && "1".equals(new String(stri))) {
            new AlertDialog.Builder(act)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.gdi_load_dt)
                    .setMessage(R.string.abc_importfromcp_dm)
                    .setPositiveButton(R.string.dialog_ok, new MenuActionListener(act, 1))
                    .setNegativeButton(R.string.dialog_cancel, new ClickHandler(1))
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Reads the whole resource at strUri from the evverex package's content provider. It returns
     * null when that package is missing or older than the required version, when the stream cannot
     * be opened, or on any IOException.
     */
    public static byte[] _readProviderBytes(Context c, String strUri) {

        // Without the evverex package at the checked version, there is no provider to read from.
        if (!ExternalUtil.isVersionAtLeast(9041, c, "com.selrovio.evverex")) return null;

        String content = ChizroidLinkProvider.getContentUri(c);
        // Points this app's provider URI at the evverex package's authority.
        content = content.replace(c.getPackageName(), "com.selrovio.evverex");
        String full = content + "/" + strUri;
        byte[] rt = null;

        try {

            // A fresh random token is appended as the query, so each call requests a different
            // URI, e.g. ".../existautobkzip?token".
            String new_full_uri = full + "?" + TrackExporter.generateRandomToken();

            ContentResolver resolver = c.getContentResolver();
            InputStream is = resolver.openInputStream(Uri.parse(new_full_uri));

            if (is != null) rt = FileUtil.readStreamBytes(is);

        } catch (IOException e) {
            // return null
        }

        return rt;
    }

    /**
     * Dismisses only a showing dialog and ignores any exception from dismiss, so callers need no
     * checks of their own.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) { }
        }
    }

    public static void saveSysFlag(Context c, boolean system_level) {

        SharedPreferences sp = c.getSharedPreferences("sysU", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key includes the API level, e.g. SDK 33 writes "p2level33", so the flag stays
        // separate after an OS upgrade; commit writes synchronously.
        editor.putBoolean("p2level" + Build.VERSION.SDK_INT, system_level);
        editor.commit();
    }

	public static void showProgressOnUi(final Activity act, final ProgressDialog pd, final String msg) {
		// Safe to call from a worker thread because the update is posted to the activity's UI
		// thread.
		act.runOnUiThread(new DispatchTask(pd, msg, 4, false));
	}
}
