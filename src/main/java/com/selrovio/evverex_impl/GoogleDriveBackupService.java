/*
 * Runs Google Drive upload, download and sync jobs on the IntentService worker thread, and holds
 * the static helpers that decide when to start them. Activity-side helpers queue finished tracks
 * in the LocalTrackChanges file and set flags in the GDRVABK preferences, then start this service
 * or a sync thread. onHandleIntent reads the job mode from extra ip0, calls GoogleDriveSync, and
 * reports through a notification plus GDR_UPDATE and GDR_FINISH broadcasts that
 * GoogleDriveReceiver handles.
 */
package com.selrovio.evverex_impl;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.BackupProgressListener;
import app.evverex.ui.BackupRunnable;
import app.evverex.ui.CancelDispatcher;
import app.evverex.ui.CancelFlagListener;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.DriveRestoreThread;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;
import app.evverex.ui.GoogleDriveSync;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.PrefStore;
import app.evverex.ui.PermissionDialogListener;
import app.evverex.ui.ProgressDialogListener;
import app.evverex.ui.SyncCheckThread;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * ひとつのServiceでバックアップとリストアの両方をする。
 * IntentServiceなのでインテントキューの仕組みが使える
 */
public class GoogleDriveBackupService extends IntentService {

	/**
	 * Refreshed from the app's debuggable state at the start of each onHandleIntent; together with
	 * MainAct.debug it gates logDebug and logException.
	 */
	public static boolean debugLogging=false;

	/**
	 * Set by startSync before a forced restore starts and checked there, so a repeated forced call
	 * returns instead of opening a second dialog.
	 */
	public static boolean syncInProgress;

	public GoogleDriveBackupService() {
		super("GoogleDriveBackupService");
	}

	@Override
	public final void onHandleIntent(final Intent intent) {
		final Context ct=getApplicationContext();
		debugLogging=ExternalUtil.isDebuggable(ct);
		final GoogleDriveSync gdrvSync=new GoogleDriveSync(ct);

		// Without a signed-in account the job is dropped silently, with no notification and no
		// GDR_FINISH broadcast.
		if (!gdrvSync.isSignedIn()) {
			return ;
		}

		// Mode 1 uploads one track, 2 uploads a full backup, 3 syncs saved changes and 4 downloads
		// the backup; a missing or other value does no work.
		int mode= intent.getIntExtra("ip0", 0);
		logDebug("mode=" + mode);

		gdrvSync.appFolderId=intent.getStringExtra("ip3");
		gdrvSync.completeFileId=intent.getStringExtra("ip4");

		String notificationText=null;

		if (mode==1) {
			logDebug("postSingleTrack");

			final long kukanFrom= intent.getLongExtra("ip1", -1);
			final int trackId= intent.getIntExtra("ip2", -1);
			// Both extras default to -1, so an intent missing either skips the upload and leaves
			// notificationText null.
			if (kukanFrom>=0 && trackId>=0) {
				// The check returns a Boolean that may be null; null and false both skip the
				// upload.
				final Boolean hasRemoteBackup=gdrvSync.hasRemoteBackup();
				if (hasRemoteBackup!=null && hasRemoteBackup) {
					final int jikuSa=0;
					final TrackEntry lastKk=RecordStorage.getLastKukan(ct, jikuSa);
					lastKk.sourceId=jikuSa;
					// The folder is wiped and recreated on each run, so only this job's data file
					// sits in it.
					final File certDir=new File(ct.getDir("gduData", 0), "postForF");

					FileUtil.deleteRecursive(certDir);
					certDir.mkdirs();
					final File datFile=new File(certDir, GoogleDriveSync.datFileName(kukanFrom));

					showForegroundNotification(ct, gdrvSync, ct.getString(R.string.gdbs_sending), false, this);

					boolean isSuccess=false;
					try {
						// Copies the records for trackId from the record file into datFile, named
						// from kukanFrom, and uploads it with lastKk; finally deletes the copy
						// whether the upload worked, failed or threw.
						RecordStorage.copyRecords(trackId, RecordStorage.getKukanFile(ct, jikuSa), datFile);
						isSuccess=gdrvSync.uploadOneFile(kukanFrom, datFile, lastKk);
					} catch (Exception e) {
						logException(e);
					} finally {
						datFile.delete();
					}
					notificationText=ct.getString(isSuccess ? R.string.gdbs_send_ok : R.string.gdbs_send_error)+":"+ct.getString(R.string.gdbs_gdrive);
				}
			}
		} else {
			if (mode==4) {
				// The backup id comes from preference p9, not from the intent, and may be null.
				final String zipId=getPrefs(ct).getString("p9", null);
				logDebug("initialDownload");
				showForegroundNotification(ct, gdrvSync, ct.getString(R.string.gdi_prog_3), true, this);
				// Results have three values: null means cancelled, false failed, true succeeded;
				// an exception keeps this initial false and so shows the failure text.
				Boolean res=false;
				try {
					res=gdrvSync.downloadBackup(zipId
						, new BackupProgressListener(ct, gdrvSync, 0) );
				} catch (Exception e) {
					logException(e);
				}
				if (res==null) {
					notificationText=ct.getString(R.string.gdbs_canceled);
				} else {
					notificationText=ct.getString(res ? R.string.gdi_t_success : R.string.gdi_t_failed)
						+":"+ct.getString(R.string.gdbs_gdrive);
				}
			} else if (mode==2) {
				logDebug("initialUpload");
				showForegroundNotification(ct, gdrvSync, ct.getString(R.string.gdbs_sending), false, this);
				Boolean res=false;
				try {
					res=gdrvSync.uploadBackup(
						new BackupProgressListener(ct, gdrvSync
								, 1) );
				} catch (Exception e) {
					logException(e);
				}
				if (res==null) {
					notificationText=ct.getString(R.string.gdbs_canceled);
				} else {
					notificationText=ct.getString(res ? R.string.gdbs_send_ok : R.string.gdbs_send_error)
						+":"+ct.getString(R.string.gdbs_gdrive);
				}
			} else if (mode==3) { // 保存された変更をUP,DL
				logDebug("postLocalChanges");
				showForegroundNotification(ct, gdrvSync, ct.getString(R.string.gdbs_syncing), false, this);
				// Also broadcasts the syncing text so an open MainAct shows it through
				// GoogleDriveReceiver.
				sendUpdateBroadcast(ct, ct.getString(R.string.gdbs_syncing));
				Boolean res=false;
				try {
					// Passes the flags written by setLocalChangesPending (p2) and
					// setFullSyncPending (p1) plus the queued ids read from the file.
					res=gdrvSync.uploadChanged(
						getPrefs(ct).getBoolean("p2", false),
						getPrefs(ct).getBoolean("p1", false),
						getLocalTrackChanges(ct),
						new BackupProgressListener(ct, gdrvSync
								, 2) );
				} catch (Exception e) {
					logException(e);
				}
				if (res==null) {
					notificationText=ct.getString(R.string.gdbs_canceled);
				} else {
					notificationText=ct.getString(res ? R.string.gdbs_sync_ok : R.string.gdbs_sync_error)+":"+ct.getString(R.string.gdbs_gdrive);
				}
			}
		}
		// Sent for any mode once signed in, even when no work ran, so MainAct can dismiss its
		// Drive dialog.
		Intent intent2 = new Intent("com.selrovio.evverex.GDR_FINISH");
		intent2.setPackage(ExternalUtil.getPackageName(ct));
		sendBroadcast(intent2);

		// Only a branch that reached a result has text: the final notification is posted, the text
		// broadcast, and after a one-second pause the service leaves the foreground on Lollipop
		// and later.
		if (notificationText!=null) {
			updateProgress(ct, gdrvSync, notificationText, false, true);
			sendUpdateBroadcast(this, notificationText);
			SystemClock.sleep(1000);
			if (PrefStore.isLollipopOrLater) stopForeground(true);
		}
		
	}

	public static HashSet getLocalTrackChanges(Context ct) {
		final String str=FileUtil.readFileText(new File(ct.getDir("gduData", 0), "LocalTrackChanges"));
		if (TextUtils.isEmpty(str)) {
			return new HashSet();
		}
		final String[] arr=TextUtils.split(str, "\n");
		final HashSet rtn=new HashSet(arr.length);
		for (String t : arr) {
			try {
				rtn.add(Long.valueOf(t));
			} catch (NumberFormatException ignore) {}
		}
		return rtn;
	}
	
	/**
	 * Shared by this service and the activity helpers; startSync and startBackupIfNeeded also open
	 * the same store by name.
	 */
	public static SharedPreferences getPrefs(Context ct) {
		return ct.getSharedPreferences("GDRVABK", 0);
	}
	
	/**
	 * Matches this class name against every running service the ActivityManager reports.
	 */
	public static boolean isServiceRunning(Context ct) {
		final String cnm=GoogleDriveBackupService.class.getName();
		final ActivityManager am=(ActivityManager) ct.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo e : am.getRunningServices(Integer.MAX_VALUE)) {
			if (cnm.equals(e.service.getClassName())) return true;
		}
		return false;
	}
	
	/** Whether a Drive backup or restore is under way (the service is running). */
	public static boolean isRunning(Context ct) {
		return isServiceRunning(ct);
	}

	public static void logException(Exception t) {
		if (debugLogging || MainAct.debug) t.printStackTrace();
	}
	public static void logDebug(String s) {
		if (debugLogging || MainAct.debug) Log.i("**evverex GDriveServ", s);
	}
	
	// ------------------------------------------------------

	public static void queueTrackBackup(Context ct, final TrackEntry kk) {
		// The id is always queued and the pending flag set first, so the track waits for a later
		// sync even when no upload starts here.
		try {
			final long kukanFrom=kk.startTime.getTime();
			addLocalTrackChange(ct, kukanFrom);
			setLocalChangesPending(ct, true);
			final Pattern datPattern=GoogleDriveSync.datPattern;
			// A mode 1 upload starts only when p3 (setPostTrackEnabled) is on, p6 is off and no
			// job is running; failures are swallowed unless MainAct.debug rethrows them.
			if (getPrefs(ct).getBoolean("p3", false)
					&& !getPrefs(ct).getBoolean("p6", false) && !isServiceRunning(ct)) {
				Toast.makeText(ct, R.string.gdbs_t_startfor_finishtrack, Toast.LENGTH_SHORT).show();
				final Intent i = new Intent(ct, GoogleDriveBackupService.class);
				i.putExtra("ip0", 1);
				i.putExtra("ip1", kukanFrom);
				i.putExtra("ip2", kk.trackId);
				ct.startService(i);
			}
		} catch (Exception e) {
			if (MainAct.debug) throw new RuntimeException(e);
		}
	}
	
	public static void addLocalTrackChange(Context ct, long kukanFrom) {
		try {
			// Appends, so repeated calls can leave duplicate lines; a full disk drops the entry
			// silently.
			FileUtil.writeText(new File(ct.getDir("gduData", 0), "LocalTrackChanges"), kukanFrom+"\n", true);
		} catch (NoSpaceException ignore) {}
	}
	public static void removeQueued(Context ct, long kukanFrom) {
		// Works on a copy, removes the boxed Long and rewrites the whole file; an absent id just
		// rewrites the same ids.
		final HashSet changes=new HashSet(getLocalTrackChanges(ct));
		changes.remove(kukanFrom);
		saveLocalTrackChanges(ct, changes);
	}

	public static void setPostTrackEnabled(Context ct, boolean val) {
		final SharedPreferences.Editor e=getPrefs(ct).edit();
		e.putBoolean("p3", val);
		e.apply();
	}
	
	public static void setLocalChangesPending(Context ct, boolean val) {
		final SharedPreferences.Editor e=getPrefs(ct).edit();
		e.putBoolean("p2", val);
		e.apply();
	}

	public static void setFullSyncPending(Context ct, boolean val) {
		final SharedPreferences.Editor e=getPrefs(ct).edit();
		e.putBoolean("p1", val);
		e.apply();
	}
	
	public static void saveLocalTrackChanges(Context ct, Collection changes) {
		try {
			final StringBuilder s=new StringBuilder();
			for (Object o : changes) {
				// Each element must be a Long or the cast throws; the file is overwritten in the
				// collection's iteration order.
				s.append((Long)o).append("\n");
			}
			FileUtil.writeText(new File(ct.getDir("gduData", 0), "LocalTrackChanges"), s.toString(), false);
		} catch (NoSpaceException ignore) {}
	}

	// ------------------------------------------------------
	// UI系
	
	public static DetachAwareProgressDialog showProgressDialog(MainAct act) {
		// Returns null when a cancel is flagged or the activity is closing, so callers must check
		// the result.
		if (GoogleDriveSync.cancelled || act.isFinishing()) return null;

		final DetachAwareProgressDialog pd=BackupUtils.createProgressDialog(act
			, act.getString(R.string.gdbs_progress) );
		pd.setButton(act.getString(R.string.dialog_stop), new ClickHandler(2) );
		pd.setButton2(act.getString(R.string.dialog_hide), new ProgressDialogListener(pd, 0) );
		pd.setOnCancelListener(new CancelDispatcher(1, act) );	
		pd.show();
		return pd;
	}
	
	/**
	 * The text travels in extra p1, limited to this app's package.
	 */
	public static void sendUpdateBroadcast(Context ct, String txt) {
		final Intent intent = new Intent("com.selrovio.evverex.GDR_UPDATE");
		intent.setPackage(ExternalUtil.getPackageName(ct));
		intent.putExtra("p1", txt);
		ct.sendBroadcast(intent);
	}

	public static void updateProgress(Context ct, GoogleDriveSync gdrvSync, String txt
		, boolean isDownload, boolean clickToMainAct) {
		// Plain notification without the service; when clickToMainAct is set the app icon replaces
		// the upload or download icon.
		BackupUtils.showNotification(ct, txt
			, ct.getString(R.string.gdbs_gdrive)+":"+gdrvSync.getAccountName() , null
			, System.currentTimeMillis(), 2, 3, false, null, clickToMainAct ? R.drawable.icon : (isDownload ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload) );
	}

	public static void showForegroundNotification(Context ct, GoogleDriveSync gdrvSync, String txt
		, boolean isDownload, Service srvc) {
		// Same notification as updateProgress but passes the service, so the icon only tells
		// upload from download.
		BackupUtils.showNotification(ct, txt
			, ct.getString(R.string.gdbs_gdrive)+":"+gdrvSync.getAccountName() , null 
			, System.currentTimeMillis(), 2, 3, false, srvc, isDownload ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload );
	}

	// ------------------------------------------------------
	// その他
	
	public static void runManualSync(MainAct act) {
		final GoogleDriveSync gdrvSync=new GoogleDriveSync(act);
		if (!gdrvSync.isSignedIn()) {
			GoogleDriveSync.startSignIn(act);
			return ;
		}

		final DetachAwareProgressDialog pd=BackupUtils.createProgressDialog(act
			, act.getString(R.string.eu_bt_prepare));
		pd.setButton(act.getString(R.string.dialog_stop), new ProgressDialogListener(pd, 1) );
		pd.show();
		pd.setOnCancelListener(new CancelFlagListener(0) );

		// DriveRestoreThread variant 0 does the work off the UI thread while this dialog shows;
		// without sign-in the sign-in flow starts instead.
		final Thread t=new DriveRestoreThread(gdrvSync, act, pd, 0);
		t.start();
	}


	public static void startSync(MainAct act, boolean forceSync, boolean postMessageIfInProgress) {
		// Work is needed only when forced, when p2 or p1 is set, or when the queue file holds ids;
		// otherwise only a debug line is logged.
		if (forceSync || getPrefs(act).getBoolean("p2", false)
				|| act.getSharedPreferences("GDRVABK", 0).getBoolean("p1", false)
				|| !getLocalTrackChanges(act).isEmpty()) {
			final GoogleDriveSync gdrvSync=new GoogleDriveSync(act);
			if (!gdrvSync.isSignedIn()) {
				logDebug("NotLinked");
				// Without sign-in, only a forced call opens the sign-in flow.
				if (forceSync) GoogleDriveSync.startSignIn(act);
			} else {
				// A forced call with no local metadata runs restore variant 2 behind a wait
				// dialog; every other case goes to SyncCheckThread.
				if (forceSync && RecordStorage.loadMetaMap(act).isEmpty()) {
					if (syncInProgress) return ;
					syncInProgress=true;
					
					final DetachAwareProgressDialog pd=BackupUtils.createProgressDialog(act
						, act.getString(R.string.gdi_prog_1)+"\n"+act.getString(R.string.gdu_t_pleasewait) );
					pd.show();
					final Thread t=new DriveRestoreThread(gdrvSync, act, pd, 2);
					t.start();
				} else {
					final Thread t=new SyncCheckThread(gdrvSync, act, postMessageIfInProgress, forceSync);
					t.start();
				}
			}
		} else {
			logDebug("skipSync");
		}
	}

	public static void startBackupIfNeeded(MainAct act, boolean forceSync, boolean postMessageIfInProgress) {
		// Nothing starts while RecordStorage's run flag is set or a service job is running.
		if (RecordStorage.isRunFlag1Set(act)) return ;
		if (isServiceRunning(act)) return ;
		
		// The first forced call shows a confirmation whose Yes runs BackupRunnable; p4 is written
		// right after showing, so the dialog appears once whatever the answer, and this branch
		// skips the p3 check.
		if (forceSync && !act.getSharedPreferences("GDRVABK", 0).getBoolean("p4", false)) {
			final PermissionDialogListener pl=new PermissionDialogListener(act
				, new BackupRunnable(act, forceSync, postMessageIfInProgress), 1);
			new AlertDialog.Builder(act)
				.setTitle(R.string.fu_gdexport1_dt)
				.setIcon(android.R.drawable.ic_menu_upload)
				.setMessage(R.string.gdbs_firstconfirm_m)
				.setPositiveButton(R.string.dialog_yes, pl)
				.setNegativeButton(R.string.dialog_no, new ClickHandler(1)).show();
			act.getSharedPreferences("GDRVABK", 0).edit().putBoolean("p4", true).apply();
		} else if (act.getSharedPreferences("GDRVABK", 0).getBoolean("p3", false)) {
			if (act.getSharedPreferences("GDRVABK", 0).getBoolean("p6", false)) {
				act.showDriveMessage(act.getString(R.string.gdbs_suspend)+":"+act.getString(R.string.gdbs_gdrive));
			} else {
				try {
					startSync(act, forceSync, postMessageIfInProgress);
				} catch (Exception e) {
					if (MainAct.debug) throw new RuntimeException(e);
				}
			}
		}
	}
}
